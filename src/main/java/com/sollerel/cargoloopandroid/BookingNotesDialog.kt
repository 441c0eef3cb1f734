package com.sollerel.cargoloopandroid

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.Html
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import classlib.IBooking

class BookingNotesDialog(private val booking: IBooking = IBooking(), private val isDriver: Boolean = false
) : DialogFragment() {
    interface BookingNotesDialogListener {
        fun onBookingNotesDialogAction(dialog: DialogFragment, notes: String)
    }

    // Use this instance of the interface to deliver action events
    private lateinit var listener: BookingNotesDialogListener

    // Override the Fragment.onAttach() method to instantiate the BookingNotesDialogListener
    override fun onAttach(context: Context) {
        // The host activity must implement BookingNotesDialogListener; otherwise attaching fails
        // with a ClassCastException that names the context.
        super.onAttach(context)
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the BookingNotesDialogListener so we can send events to the host
            listener = context as BookingNotesDialogListener
        } catch (e: ClassCastException) {
            // The context doesn't implement the interface, throw exception
            throw ClassCastException((context.toString() +
                    " must implement BookingNotesDialogListener"))
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        closeIfRestored(savedInstanceState)
    }

    @SuppressLint("InflateParams", "ClickableViewAccessibility")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Get the layout inflater
        val activity = this@BookingNotesDialog.activity?:
            throw IllegalStateException("Activity cannot be null")
        // The inflated view has no parent because the AlertDialog supplies the container.
        val inflater = requireActivity().layoutInflater;
        // Pass null as the parent view because its going in the dialog layout
        val view: View = inflater.inflate(R.layout.dialog_booking_notes, null);
        val notesLabel = view.findViewById<TextView>(R.id.notesLabel)
        val notesValue = view.findViewById<TextView>(R.id.notesValue)
        val notesText = view.findViewById<EditText>(R.id.notesText)

        val dialogBuilder = AlertDialog.Builder(activity)
        // Set the layout for the dialog
        dialogBuilder.setView(view)

        // Only ReservedPickUp and PickedUp count as pickup; every other status, including null, is
        // labelled as return notes.
        when (booking.status) {
            "ReservedPickUp", "PickedUp" -> {
                notesLabel.text = "Pickup Notes"
            }
            else -> {
                notesLabel.text = "Return Notes"
            }
        }
        // Hide the read-only notes when they are null, empty or only whitespace.
        if (booking.notes.isNullOrBlank()) {
            notesValue.visibility = View.GONE
        } else {
            // Horizontal rules become line breaks, so separate notes stack compactly.
            notesValue.text = (Html.fromHtml(
                    booking.notes?.replace("<hr />","<br />"),
                    Html.FROM_HTML_MODE_COMPACT))
            // Let long notes scroll inside the view.
            notesValue.setMovementMethod(ScrollingMovementMethod())
        }
        // Drivers may always edit reserved bookings, but PickedUp or Returned ones only when
        // booking.editable is true.
        if (isDriver &&
                (booking.status == "ReservedPickUp" || booking.status == "ReservedReturn" ||
                        (booking.status == "PickedUp" || booking.status == "Returned") && booking.editable)) {
            // The edit box starts from notesToEdit, not the rendered notes; Save sends the trimmed
            // text, which may be empty.
            notesText.setText(booking.notesToEdit)
            // Add action buttons
            dialogBuilder
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Save", DialogInterface.OnClickListener { dialog, id ->
                    listener.onBookingNotesDialogAction(
                        this@BookingNotesDialog,
                        notesText.text.trim().toString()
                    ) })
        } else {
            // Read-only view: no edit box, and OK only closes the dialog.
            notesText.visibility = View.GONE
            dialogBuilder.setPositiveButton("OK", null)
        }
        // Create the AlertDialog object and return it
        return dialogBuilder.create()
    }
}
