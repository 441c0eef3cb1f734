/*
 * Supplies the rows of a scrolling calendar list in which each AppointmentCalendarItem is drawn as
 * a day row or a month heading. getView reuses a recycled row when one is given. It hides every
 * element, then shows and colours only the parts that fit the item, so nothing from the row's
 * previous item stays visible. Day markers are tinted by whether the day is today, past or later.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.google.android.material.divider.MaterialDivider
import com.sollerel.cargoloopandroid.AppointmentCalendarItem
import com.sollerel.cargoloopandroid.R

class AppointmentsAdapter(private val context: Context, private var calendarItems: ArrayList<AppointmentCalendarItem>) : BaseAdapter() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getCount(): Int {
        return calendarItems.size
    }

    override fun getItem(position: Int): Any {
        return calendarItems[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view: View = convertView ?: inflater.inflate(R.layout.activity_appointments_item, parent, false)
        val topDivider = view.findViewById<MaterialDivider>(R.id.topDivider)
        val dayLabel = view.findViewById<TextView>(R.id.dayLabel)
        val currentDayLabel = view.findViewById<TextView>(R.id.currentDayLabel)
        val appointmentImage = view.findViewById<ImageView>(R.id.appointmentImage)
        val monthLabel = view.findViewById<TextView>(R.id.monthLabel)
        // Reset every element first because convertView may still show a different kind of item;
        // an item that is neither a day nor a month ends up as a blank row.
        topDivider.visibility = View.GONE
        dayLabel.visibility = View.GONE
        currentDayLabel.visibility = View.GONE
        // The marker is INVISIBLE rather than GONE so it keeps its space and day rows stay aligned
        // whether or not they have an appointment.
        appointmentImage.visibility = View.INVISIBLE
        monthLabel.visibility = View.GONE
        val calendarItem = getItem(position) as AppointmentCalendarItem
        // isDay is tested first, so an item flagged as both a day and a month is drawn as a day.
        if (calendarItem.isDay) {
            topDivider.visibility = View.VISIBLE
            if (calendarItem.isCurrentDay) {
                currentDayLabel.visibility = View.VISIBLE
                currentDayLabel.text = calendarItem.value
                appointmentImage.backgroundTintList = context.getColorStateList(R.color.color_dark_gray)
            } else {
                dayLabel.visibility = View.VISIBLE
                dayLabel.text = calendarItem.value
                // Both branches set the text colour explicitly, since a reused label keeps the
                // colour of the last item it showed.
                if (calendarItem.isBeforeCurrentDay) {
                    dayLabel.setTextColor(context.getColor(R.color.color_gray))
                    appointmentImage.backgroundTintList = context.getColorStateList(R.color.color_gray)
                } else {
                    dayLabel.setTextColor(context.getColor(R.color.color_black))
                    appointmentImage.backgroundTintList = context.getColorStateList(R.color.color_dark_gray)
                }
            }
            if (calendarItem.hasAppointment) {
                appointmentImage.visibility = View.VISIBLE
            }
        } else if (calendarItem.isMonth) {
            monthLabel.visibility = View.VISIBLE
            monthLabel.text = calendarItem.value
            if (calendarItem.isCurrentMonth)
                monthLabel.setTextColor(context.getColor(R.color.color_red))
            else if (calendarItem.isBeforeCurrentMonth)
                monthLabel.setTextColor(context.getColor(R.color.color_gray))
            else
                monthLabel.setTextColor(context.getColor(R.color.color_black))
        }
        return view
    }
}
