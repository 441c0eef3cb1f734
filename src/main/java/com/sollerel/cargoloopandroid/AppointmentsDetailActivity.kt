/*
 * Shows one day's appointments as a vertical 24-hour timeline, with a tappable coloured block for
 * each appointment, for the date and optional terminal passed in the launching intent. onCreate
 * reads the extras and sets the day header. onStart hides the new button for past days and calls
 * drawCalendar, so the timeline is rebuilt each time the screen becomes visible again, such as
 * after returning from AppointmentActivity. drawCalendar clears the container, then in a
 * main-thread coroutine fetches the list and adds views positioned at 3 dp per minute. Both the
 * new button and the appointment blocks lead to openAppointment, and onDestroy cancels the
 * coroutine scope.
 */
package com.sollerel.cargoloopandroid

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import classlib.IAppointmentView
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class AppointmentsDetailActivity : AppCompatActivity() {
    /**
     * Cast from the application context in onCreate; drawCalendar uses its deviceToken, which must
     * be non-null, and its cookie for the fetch.
     */
    private lateinit var app: CargoLoop

    /**
     * Stays null when the intent lacks SelectedDate or carries -1; then no list is fetched, the
     * new button is hidden and openAppointment does nothing.
     */
    private var selectedDate: Date? = null

    /**
     * Null when the extra is absent or -1, and passed to getList as is.
     */
    private var terminalID: Int? = null

    /**
     * MainScope runs on the main dispatcher, so the view changes inside drawCalendar's launch run
     * on the UI thread.
     */
    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_appointments_detail)

        app = this.applicationContext as CargoLoop

        if (intent.hasExtra("SelectedDate")) {
            // -1 is the default read back when the extra is missing or of another type, and it is
            // treated as no date.
            val selectedDateLong = intent.getLongExtra("SelectedDate", -1)

            if (selectedDateLong != -1L) {
                selectedDate = Date(selectedDateLong)
            }
        }

        if (intent.hasExtra("TerminalID")) {
            terminalID = intent.getIntExtra("TerminalID", -1)

            // -1 is mapped to null, so a terminal id of -1 cannot be passed through.
            if (terminalID == -1) terminalID = null
        }

        findViewById<Button>(R.id.backButton).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.newButton).setOnClickListener {
            openAppointment()
        }

        if (selectedDate != null) {
            // Full weekday name, unpadded day, full month name and four-digit year, always in US
            // English.
            val simpleDateFormatter = SimpleDateFormat("EEEE d MMMM yyyy", Locale.US)
            findViewById<TextView>(R.id.dayLabel).text = simpleDateFormatter.format(selectedDate!!)
        }
        else {
            findViewById<TextView>(R.id.dayLabel).text = ""
            // Without a date, openAppointment would do nothing, so the button is hidden.
            findViewById<Button>(R.id.newButton).visibility = View.GONE
        }
    }

    override fun onStart() {
        super.onStart()

        if (selectedDate != null) {
            val currentDate = Date()
            val currentCalendar = Calendar.getInstance(Locale.US)
            currentCalendar.time = currentDate
            val currentYear = currentCalendar.get(Calendar.YEAR)
            val currentMonth = currentCalendar.get(Calendar.MONTH)
            val currentDay = currentCalendar.get(Calendar.DATE)
            // clear() drops the hour, minute, second and millisecond fields, so the set below
            // yields midnight at the start of today in the default time zone.
            currentCalendar.clear()
            currentCalendar.set(currentYear, currentMonth, currentDay)
            val currentDateWithoutTime = currentCalendar.time

            // Strict less-than: a selected date at or after today's midnight keeps the button, and
            // any earlier instant hides it.
            if (selectedDate!! < currentDateWithoutTime) {
                findViewById<Button>(R.id.newButton).visibility = View.GONE
            }
            else {
                findViewById<Button>(R.id.newButton).visibility = View.VISIBLE
            }
        }

        // Runs on every onStart, so changes made in AppointmentActivity show after the user comes
        // back.
        drawCalendar()
    }

    /**
     * The tag holds the appointment id stored on each block in drawCalendar.
     */
    private val appointmentClickListener = View.OnClickListener {
        openAppointment(it.tag as Int)
    }

    private fun drawCalendar() {
        val activity = this

        // Cleared before the coroutine starts, so old views disappear even while the fetch is
        // still running.
        findViewById<RelativeLayout>(R.id.appointmentsView).removeAllViews()

        scope.launch {
            val appointmentList = if (selectedDate != null)
                // The date goes out as MM/dd/yyyy, the same format openAppointment sends to
                // AppointmentActivity.
                IAppointmentView.getList(
                    SimpleDateFormat("MM/dd/yyyy", Locale.US).format(selectedDate!!),
                    terminalID,
                    app.deviceToken!!,
                    app.cookie
                )
            else ArrayList()

            findViewById<TextView>(R.id.resultsLabel).text = "Results: " + appointmentList.size

            // Set from the first item in list order, which is the earliest only if getList returns
            // items sorted by start.
            var firstAppointmentY: Int? = null

            // Draw the appointments
            for (i in 0 until appointmentList.size) {
                val bar = View(activity)
                bar.setBackgroundResource(R.drawable.bkg_radius5)
                bar.backgroundTintList = resources.getColorStateList(R.color.color_dark_red, null)
                // 45 dp: the 40 dp hour-label column plus a 5 dp gap.
                val barLeft = dpToPx(20f + 20f + 5)
                // 3 dp per minute, 180 dp per hour, shifted down by half a label row (8 dp) so
                // minute zero meets the grid line. For example, 9:30 is 570 minutes, giving 1710 +
                // 8 = 1718 dp.
                val barTop = dpToPx(3f * (appointmentList[i].startHour * 60 + appointmentList[i].startMinute) + TIMELINE_CELL_HEIGHT / 2)
                val barWidth = dpToPx(10f)
                // Duration times 3 dp: 9:30 to 10:15 is 45 minutes, giving 135 dp.
                val barHeight = dpToPx(3f * (appointmentList[i].endHour * 60 + appointmentList[i].endMinute - (appointmentList[i].startHour * 60 + appointmentList[i].startMinute)))

                var params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams(barWidth, barHeight))
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE)
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE)
                params.leftMargin = barLeft
                params.topMargin = barTop
                findViewById<RelativeLayout>(R.id.appointmentsView).addView(bar, params)

                val block = View(activity)
                block.tag = appointmentList[i].id
                block.setBackgroundColor(Color.parseColor("#F8D7CC"))
                block.setOnClickListener(appointmentClickListener)

                // Starts at 50 dp, over the right half of the 10 dp bar; the block is added after
                // the bar, so it is drawn on top of it.
                var blockLeft = barLeft + dpToPx(5f)
                // Uses the container's current pixel width, so it depends on the container having
                // been laid out before this runs.
                var blockWidth = findViewById<RelativeLayout>(R.id.appointmentsView).width - dpToPx(20f + 20f - 10)
                var blockHeight = barHeight

                params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams(blockWidth, blockHeight))
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE)
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE)
                params.leftMargin = blockLeft
                params.topMargin = barTop
                findViewById<RelativeLayout>(R.id.appointmentsView).addView(block, params)

                if (firstAppointmentY == null) {
                    // 170 dp above the first block, so about an hour of grid shows above it after
                    // the scroll.
                    firstAppointmentY = barTop - dpToPx(3f * 60 - 10)
                }
            }

            // Draw the timeline
            var posY = 0f

            // 25 rows: hours 0 to 23, plus a closing row for the end of the day, labelled 00:00.
            for (h in 0..24) {
                var label = TextView(activity)
                label.text = if (h < 10) "0${h}:00" else if (h == 24) "00:00" else "${h}:00"
                label.textSize = 12f
                label.setTextColor(Color.parseColor("#8D8D8F"))
                label.gravity = Gravity.END
                var marginLeft = 0
                // Each row is 16 dp high, and its vertical middle, posY + 8 dp, is where the grid
                // line below is drawn.
                var marginTop = dpToPx(posY)
                var width = dpToPx(20f + 20f)
                var height = dpToPx(TIMELINE_CELL_HEIGHT)
                var labelParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams(width, height))
                labelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE)
                labelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE)
                labelParams.leftMargin = marginLeft
                labelParams.topMargin = marginTop
                findViewById<RelativeLayout>(R.id.appointmentsView).addView(label, labelParams)

                var timeLine = View(activity)
                timeLine.setBackgroundColor(Color.parseColor("#C9C4CA"))
                marginLeft = dpToPx(20f + 20f + 5)
                marginTop = dpToPx(posY + TIMELINE_CELL_HEIGHT / 2)
                width = findViewById<RelativeLayout>(R.id.appointmentsView).width - dpToPx(20f + 20f - 5)
                height = dpToPx(1f)
                var lineParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams(width, height))
                lineParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE)
                lineParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE)
                lineParams.leftMargin = marginLeft
                lineParams.topMargin = marginTop
                findViewById<RelativeLayout>(R.id.appointmentsView).addView(timeLine, lineParams)

                // Steps 180 dp per hour, matching the 3 dp-per-minute scale of the blocks.
                if (h < 24) posY += 3f * 60
            }


            // Draw the appointments vehicles/driver/time labels
            for (i in 0 until appointmentList.size) {
                val label = TextView(activity)
                // A count of zero or below shows the terminal name instead of a vehicle count.
                if (appointmentList[i].unitsCount > 1) {
                    label.text = "${appointmentList[i].unitsCount} vehicles"
                }
                else if (appointmentList[i].unitsCount == 1) {
                    label.text = "${appointmentList[i].unitsCount} vehicle"
                }
                else {
                    label.text = appointmentList[i].terminalName
                }
                label.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
                label.textSize = 13f
                label.setTypeface(null, Typeface.BOLD)
                label.setTextColor(Color.parseColor("#8B2B12"))
                // Kept in dp and converted when the params are built: 55 dp, 10 dp to the right of
                // the block's left edge.
                var marginLeft = 20f + 20f + 15
                // The same position as barTop, but in dp rather than pixels.
                var marginTop = 3f * (appointmentList[i].startHour * 60 + appointmentList[i].startMinute) + TIMELINE_CELL_HEIGHT / 2
                var width = 75f
                var height = dpToPx(14f)

                var labelParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams(
                    dpToPx(width),
                    height))
                labelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE)
                labelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE)
                labelParams.leftMargin = dpToPx(marginLeft)
                // Raised 2 dp so the text sits against the top edge of the block.
                labelParams.topMargin = dpToPx(marginTop) - dpToPx(2f)
                findViewById<RelativeLayout>(R.id.appointmentsView).addView(label, labelParams)

                if (!appointmentList[i].driverName.isNullOrBlank()) {
                    val driverLabel = TextView(activity)
                    // The driver label starts 5 dp after the 75 dp units label, at 135 dp.
                    marginLeft += width + 5
                    // Leaves 95 dp on the right for the 90 dp time label plus a gap; longer names
                    // are cut with an ellipsis.
                    val driverWidth = findViewById<RelativeLayout>(R.id.appointmentsView).width - dpToPx(marginLeft) - dpToPx(95f)
                    driverLabel.text = appointmentList[i].driverName
                    driverLabel.textSize = 12f
                    driverLabel.isSingleLine = true
                    driverLabel.ellipsize = TextUtils.TruncateAt.END
                    driverLabel.setTypeface(null, Typeface.BOLD)
                    driverLabel.setTextColor(Color.parseColor("#8B2B12"))

                    var driverLabelParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams(
                        driverWidth,
                        height))
                    driverLabelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE)
                    driverLabelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE)
                    driverLabelParams.leftMargin = dpToPx(marginLeft)
                    driverLabelParams.topMargin = dpToPx(marginTop) - dpToPx(1f)
                    findViewById<RelativeLayout>(R.id.appointmentsView).addView(driverLabel, driverLabelParams)
                }

                val timeLabel = TextView(activity)
                width = 90f
                // Placed 90 dp in from the container's right edge.
                val timeLabelLeft = findViewById<RelativeLayout>(R.id.appointmentsView).width - dpToPx(width)
                timeLabel.text = appointmentList[i].startTime + " - " + appointmentList[i].endTime
                timeLabel.textSize = 13f
                timeLabel.setTypeface(null, Typeface.BOLD)
                timeLabel.setTextColor(Color.parseColor("#8B2B12"))

                var timeLabelParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams(
                    dpToPx(width),
                    height))
                timeLabelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE)
                timeLabelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE)
                timeLabelParams.leftMargin = timeLabelLeft
                timeLabelParams.topMargin = dpToPx(marginTop) - dpToPx(2f)
                findViewById<RelativeLayout>(R.id.appointmentsView).addView(timeLabel, timeLabelParams)
            }

            if (firstAppointmentY != null) {
                (findViewById<ScrollView>(R.id.appointmentsScrollView)).post {
                    findViewById<ScrollView>(R.id.appointmentsScrollView).scrollTo(0, firstAppointmentY)
                }
            }
        }
    }

    /**
     * A null id opens AppointmentActivity for a new appointment; a block tap passes that block's
     * id.
     */
    private fun openAppointment(appointmentID: Int? = null) {
        if (selectedDate != null) {
            val dateFormatter = SimpleDateFormat("MM/dd/yyyy", Locale.US)
            val intent = Intent(this, AppointmentActivity::class.java)
            intent.putExtra("AppointmentDate", dateFormatter.format(selectedDate!!))
            // The cast selects the Serializable overload of putExtra, so a null id is stored as a
            // null extra.
            intent.putExtra("AppointmentID", appointmentID as Serializable?)
            startActivity(intent)
        }
    }

    private fun dpToPx(dp: Float): Int {
        // Adding 0.5 before truncation rounds positive values to the nearest pixel: 3 dp at
        // density 1.5 is 4.5 px, which becomes 5.
        return (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics) + 0.5f).toInt()
    }

    companion object {
        const val TIMELINE_CELL_HEIGHT = 16f // height of an hour label row, in dp
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels a fetch that is still pending, so its continuation never touches the views of a
        // destroyed activity.
        scope.cancel()
    }
}
