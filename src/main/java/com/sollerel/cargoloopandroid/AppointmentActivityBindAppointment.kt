/*
 * Fills the appointment screen from a stored appointment fetched by id, or leaves it ready for a
 * new one. When a record with an id comes back, it sets the title and picks a mode from the
 * delivery date: update and delete for a future date, read-only inputs otherwise. It then copies
 * contacts, unit count, lot numbers and delivery time into the views. Next it fetches the open
 * delivery times to fill the time picker, and rebuilds the notes list from comma-joined fields. It
 * writes the activity's appointment, appointmentDate and deliveryTimeList, which loadDeliveryTimes
 * reads later, and it must run inside a coroutine.
 */
package com.sollerel.cargoloopandroid

import android.graphics.Typeface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView

import classlib.IAppointment

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

/**
 * A null appointmentID skips the lookup entirely, so only the final check runs, against whatever
 * appointment the activity already holds.
 */
suspend fun AppointmentActivity.bindAppointment(
    appointmentID: Int?,
    dateFormatter: SimpleDateFormat,
    today: Date,
) {
    if (appointmentID != null) {
        appointment = IAppointment.get(appointmentID)
        // A fetched record whose id is null counts as not found: nothing is bound, and the final
        // check shows the create button.
        if (appointment.id != null) {
            appointmentDate =
                dateFormatter.format(appointment.deliveryDate!!)
            findViewById<TextView>(R.id.topLabel).text = "Appointment"
            // Only a date strictly later than today stays editable, so a delivery date equal to
            // today takes the read-only branch below.
            if (appointment.deliveryDate!! > today) {
                findViewById<Button>(R.id.deleteButton).visibility =
                    View.VISIBLE
                findViewById<Button>(R.id.createButton).text =
                    "Update"
                findViewById<Button>(R.id.createButton).visibility =
                    View.VISIBLE
            } else {
                findViewById<Button>(R.id.deleteButton).visibility =
                    View.GONE
                findViewById<Button>(R.id.createButton).visibility =
                    View.GONE
                // Turning off focus blocks typing, but these fields are still filled with the
                // stored values further down.
                findViewById<EditText>(R.id.phoneNumberText).isFocusable =
                    false
                findViewById<EditText>(R.id.driverContactNameText).isFocusable =
                    false
                findViewById<EditText>(R.id.driverPhoneText).isFocusable =
                    false
                findViewById<EditText>(R.id.driverNameText).isFocusable =
                    false
                // The units field also loses its click handler, so tapping it does nothing in
                // read-only mode.
                findViewById<EditText>(R.id.unitsCountText).isClickable =
                    false
                findViewById<EditText>(R.id.unitsCountText).setOnClickListener(
                    null
                )
                findViewById<EditText>(R.id.lotNumberText).isFocusable =
                    false
                findViewById<EditText>(R.id.lotNumberText2).isFocusable =
                    false
                findViewById<EditText>(R.id.lotNumberText3).isFocusable =
                    false
                findViewById<EditText>(R.id.lotNumberText4).isFocusable =
                    false
                findViewById<EditText>(R.id.lotNumberText5).isFocusable =
                    false
                findViewById<EditText>(R.id.lotNumberText6).isFocusable =
                    false
                findViewById<EditText>(R.id.lotNumberText7).isFocusable =
                    false
                findViewById<EditText>(R.id.lotNumberText8).isFocusable =
                    false
                findViewById<EditText>(R.id.lotNumberText9).isFocusable =
                    false
                findViewById<EditText>(R.id.lotNumberText10).isFocusable =
                    false
                // In read-only mode the date and time buttons stop reacting to taps, but they
                // still show the stored date and time set below.
                findViewById<Button>(R.id.dateButton).isClickable = false
                findViewById<Button>(R.id.timeButton).isClickable = false
            }
            findViewById<EditText>(R.id.phoneNumberText).setText(appointment.phone)
            findViewById<EditText>(R.id.driverContactNameText).setText(appointment.driverContactName)
            findViewById<EditText>(R.id.driverPhoneText).setText(appointment.driverPhone)
            findViewById<EditText>(R.id.driverNameText).setText(appointment.driverName)
            findViewById<EditText>(R.id.unitsCountText).setText(appointment.unitsCount!!.toString())
            // The picker and the text field get the same count, so both views agree before
            // setUnits is called with it.
            findViewById<NumberPicker>(
                R.id.unitsCountPicker,
            ).value = appointment.unitsCount!!
            setUnits(appointment.unitsCount!!)
            findViewById<EditText>(R.id.lotNumberText).setText(appointment.lotNumber)
            // Extra lot numbers are stored comma-joined and go to fields 2 to 10 in order. For
            // example, "A,B" fills lotNumberText2 and lotNumberText3 and leaves the rest
            // untouched. Pieces past the ninth are ignored, and no piece is trimmed.
            if (!appointment.lotNumbers.isNullOrBlank()) {
                val lotNumbers = appointment.lotNumbers!!.split(',')
                if (lotNumbers.isNotEmpty()) {
                    findViewById<EditText>(R.id.lotNumberText2).setText(lotNumbers[0])
                }
                if (lotNumbers.size > 1) {
                    findViewById<EditText>(R.id.lotNumberText3).setText(lotNumbers[1])
                }
                if (lotNumbers.size > 2) {
                    findViewById<EditText>(R.id.lotNumberText4).setText(lotNumbers[2])
                }
                if (lotNumbers.size > 3) {
                    findViewById<EditText>(R.id.lotNumberText5).setText(lotNumbers[3])
                }
                if (lotNumbers.size > 4) {
                    findViewById<EditText>(R.id.lotNumberText6).setText(lotNumbers[4])
                }
                if (lotNumbers.size > 5) {
                    findViewById<EditText>(R.id.lotNumberText7).setText(lotNumbers[5])
                }
                if (lotNumbers.size > 6) {
                    findViewById<EditText>(R.id.lotNumberText8).setText(lotNumbers[6])
                }
                if (lotNumbers.size > 7) {
                    findViewById<EditText>(R.id.lotNumberText9).setText(lotNumbers[7])
                }
                if (lotNumbers.size > 8) {
                    findViewById<EditText>(R.id.lotNumberText10).setText(lotNumbers[8])
                }
            }
            findViewById<Button>(R.id.dateButton).text = appointmentDate
            findViewById<Button>(R.id.timeButton).text =
                appointment.deliveryTime
            // The slot list is requested for the stored date, unit count and first lot number, and
            // the appointment's own id is passed along.
            val response = IAppointment.getDeliveryTimeList(
                appointmentDate!!,
                appointment.unitsCount!!,
                appointment.lotNumber!!,
                appointment.id,
            )
            // Clearing first means a null response leaves an empty list, while a non-null one
            // swaps in the response's list object.
            deliveryTimeList.clear()
            if (response != null) {
                deliveryTimeList = response.dateTimeList
            }
            // Labels are cleared before maxValue changes, so the picker never pairs a new range
            // with the old labels array.
            findViewById<NumberPicker>(R.id.timePicker).displayedValues = null
            if (deliveryTimeList.size > 0) {
                findViewById<NumberPicker>(R.id.timePicker).maxValue = deliveryTimeList.size - 1
                findViewById<NumberPicker>(R.id.timePicker).displayedValues =
                    deliveryTimeList.toTypedArray()
                // The stored delivery time is preselected by exact text match. If no slot matches,
                // the picker keeps whatever value it already had.
                for (idx in 0..<deliveryTimeList.size) {
                    if (deliveryTimeList[idx] == appointment.deliveryTime) {
                        findViewById<NumberPicker>(R.id.timePicker).value = idx
                        break
                    }
                }
            }
            // Notes are shown only when the notes text and both of its metadata fields are
            // non-blank.
            if (!appointment.notes.isNullOrBlank() && !appointment.notesEnteredAt.isNullOrBlank() && !appointment.notesEnteredBy.isNullOrBlank()) {
                // An empty piece (",,") starts a new note; other pieces are commas inside the current note
                val notes = appointment.notes!!.split(',')
                // Worked example: "a,b,,c" splits into a, b, an empty piece, and c. "a" starts the
                // first note, "b" is appended to give "a,b", the empty piece flags a new note, and
                // "c" starts it, giving ["a,b", "c"].
                val appNotes = ArrayList<String>()
                var addNew = false
                for (idx in notes.indices) {
                    if (notes[idx] == "") {
                        addNew = true
                    } else if (addNew) {
                        appNotes.add(notes[idx])
                        addNew = false
                    } else if (appNotes.size == 0) {
                        appNotes.add(notes[idx])
                    } else {
                        appNotes[appNotes.size - 1] += "," + notes[idx]
                    }
                }
                // Dates and users are split on single commas, so the nth note pairs with the nth
                // date and the nth user.
                val dates = appointment.notesEnteredAt!!.split(',')
                val users = appointment.notesEnteredBy!!.split(',')
                // If the counts differ, no notes are added and the notes view keeps its current
                // visibility. For example, two notes need exactly two dates and two users.
                if (appNotes.size > 0 && appNotes.size == dates.size && dates.size == users.size) {
                    for (idx in appNotes.indices) {
                        // Each note adds two views to notesView: a bold "user date" header, then
                        // the note text.
                        val username = TextView(this)
                        username.text = "${users[idx]} ${dates[idx]}"
                        username.setTypeface(null, Typeface.BOLD)
                        findViewById<LinearLayout>(R.id.notesView).addView(
                            username,
                        )
                        val userNote = TextView(this)
                        userNote.text = "${appNotes[idx]}"
                        findViewById<LinearLayout>(R.id.notesView).addView(
                            userNote,
                        )
                    }
                    findViewById<LinearLayout>(R.id.notesView).visibility =
                        View.VISIBLE
                }
            }
        }
    }
    // This runs in every case, so the create button appears both for a new appointment and for a
    // lookup that returned no id.
    if (appointment.id == null) {
        findViewById<Button>(R.id.createButton).visibility = View.VISIBLE
    }
}
