/*
 * Binds bookings to RecyclerView cards and styles each card from the booking's status string. The
 * whole card, the notes field and the status button all send clicks to one listener, with the
 * holder stored in each view's tag. onBindViewHolder works in passes over the status: row
 * background, notes box, status button, then field labels. The last pass can blank out values the
 * earlier ones wrote when the status is none of the six it knows.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import classlib.IBooking

import com.sollerel.cargoloopandroid.R

class BookingsAdapter(private val bookings: ArrayList<IBooking>, private val itemClickListener: View.OnClickListener) : RecyclerView.Adapter<BookingsAdapter.BookingsItemHolder>() {
    inner class BookingsItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val containerValue: TextView = itemView.findViewById(R.id.containerValue)
        val photoView: ImageView = itemView.findViewById(R.id.photoView)
        val bookingValue: TextView = itemView.findViewById(R.id.bookingValue)
        val dateLabel: TextView = itemView.findViewById(R.id.dateLabel)
        val dateValue: TextView = itemView.findViewById(R.id.dateValue)
        val locationLabel: TextView = itemView.findViewById(R.id.locationLabel)
        val locationValue: TextView = itemView.findViewById(R.id.locationValue)
        val driverValue: TextView = itemView.findViewById(R.id.driverValue)
        val priorityValue: TextView = itemView.findViewById(R.id.priorityValue)
        val notesLabel: TextView = itemView.findViewById(R.id.notesLabel)
        val notesValue: TextView = itemView.findViewById(R.id.notesValue)
        val statusLabel: TextView = itemView.findViewById(R.id.statusLabel)
        val statusButton: View = itemView.findViewById(R.id.statusButton)

        init {
            itemView.tag = this
            itemView.setOnClickListener(itemClickListener)

            notesValue.tag = this
            notesValue.setOnClickListener(itemClickListener)

            statusButton.tag = this
            statusButton.setOnClickListener(itemClickListener)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookingsItemHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.activity_bookings_item, parent, false)
        return BookingsItemHolder(view)
    }

    override fun onBindViewHolder(holder: BookingsItemHolder, position: Int) {
        val booking = bookings[position]

        // PickedUp and Returned bookings get a light gray card; every other status, known or not,
        // gets white, which also resets a reused card.
        if (booking.status == "PickedUp" || booking.status == "Returned")
            holder.itemView.setBackgroundColor(holder.itemView.context.getColor(R.color.color_light_gray))
        else
            holder.itemView.setBackgroundColor(holder.itemView.context.getColor(R.color.color_white))

        holder.containerValue.text = booking.containerNumber
        // INVISIBLE keeps the photo icon's space so the text beside it does not shift between
        // rows.
        if (booking.imageExist)
            holder.photoView.visibility = View.VISIBLE
        else
            holder.photoView.visibility = View.INVISIBLE
        holder.bookingValue.text = booking.bookingNumber
        holder.dateValue.text = booking.date
        holder.locationValue.text = booking.location
        holder.driverValue.text = booking.driverName
        holder.priorityValue.text = booking.priority
        holder.notesValue.text = booking.shortNotes

        // Notes with text are highlighted; editable or reserved bookings show an empty notes box
        if (booking.shortNotes != null && !booking.shortNotes.isNullOrBlank()) {
            holder.notesValue.background = holder.itemView.context.getDrawable(R.drawable.bookings_notes)
            holder.notesValue.background.setTint(holder.itemView.context.getColor(R.color.color_light_yellow))
        } else if (booking.status == "ReservedPickUp" || booking.status == "ReservedReturn" || ((booking.status == "PickedUp" || booking.status == "Returned") && booking.editable)) {
            holder.notesValue.background = holder.itemView.context.getDrawable(R.drawable.bookings_notes)
            holder.notesValue.background.setTintList(null)
        } else {
            // Any other booking without notes shows no box at all.
            holder.notesValue.background = null
        }

        holder.statusLabel.text = IBooking.getStatusName(booking.status)
        // Ready statuses get a white status button with no icon, reserved ones a white button with
        // a check mark, and all others a dark gray button; every branch sets the foreground, so a
        // reused card never keeps an old check mark.
        if (booking.status == "ReadyPickUp" || booking.status == "ReadyReturn") {
            holder.statusButton.background.setTint(holder.itemView.context.getColor(R.color.color_white))
            holder.statusButton.foreground = null
        } else if (booking.status == "ReservedPickUp" || booking.status == "ReservedReturn") {
            holder.statusButton.background.setTint(holder.itemView.context.getColor(R.color.color_white))
            holder.statusButton.foreground = holder.itemView.context.getDrawable(R.drawable.ic_check)
        } else {
            holder.statusButton.background.setTint(holder.itemView.context.getColor(R.color.color_dark_gray))
            holder.statusButton.foreground = null
        }

        // Labels name the pickup or return phase: for example ReservedReturn gives "Return Date",
        // "Return Location" and "Return Notes".
        if (booking.status == "ReadyPickUp" || booking.status == "ReservedPickUp" || booking.status == "PickedUp") {
            holder.dateLabel.text = "Pickup Date"
            holder.locationLabel.text = "Pickup Location"
            holder.notesLabel.text = "Pickup Notes"
        } else if (booking.status == "ReadyReturn" || booking.status == "ReservedReturn" || booking.status == "Returned") {
            holder.dateLabel.text = "Return Date"
            holder.locationLabel.text = "Return Location"
            holder.notesLabel.text = "Return Notes"
        } else {
            // A status outside the six handled ones gets generic labels. Its date, location,
            // driver, priority, notes and status text are cleared, its notes box is tinted white
            // if it has one, and the status button is plain white, overriding what was bound
            // above. The container number, booking number and photo icon stay.
            holder.dateLabel.text = "Date"
            holder.dateValue.text = null
            holder.locationLabel.text = "Location"
            holder.locationValue.text = null
            holder.driverValue.text = null
            holder.priorityValue.text = null
            holder.notesLabel.text = "Notes"
            holder.notesValue.text = null
            holder.notesValue.background?.setTint(holder.itemView.context.getColor(R.color.color_white))
            holder.statusLabel.text = null
            holder.statusButton.background.setTint(holder.itemView.context.getColor(R.color.color_white))
            holder.statusButton.foreground = null
        }
    }

    override fun getItemCount(): Int {
        return bookings.size
    }
}
