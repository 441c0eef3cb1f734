/*
 * Lets the user pick a date and hands it back to the host activity as an MM/dd/yyyy string. The
 * optional start date and minimum date use the same format, and a blank start date opens the
 * picker on today. When allowClear is set, an extra Clear button returns an empty string so the
 * caller can erase the field.
 */
package com.sollerel.cargoloopandroid

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class DateDialog(private val dateString: String? = null, private val minDateString: String? = null, private val allowClear : Boolean = false) :
    DialogFragment() {
    private lateinit var listener: DateDialogListener

    interface DateDialogListener {
        fun onDateDialogAction(dialog: DialogFragment, dateString: String)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        try {
            listener = context as DateDialogListener
        } catch (_ : ClassCastException) {
            throw ClassCastException("$context must implement DateDialogListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        closeIfRestored(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        return activity?.let {
            val dateFormat = SimpleDateFormat("MM/dd/yyyy", Locale.US)
            // A non-blank string that does not fit the MM/dd/yyyy pattern makes parse throw
            // ParseException.
            val date = if (dateString.isNullOrBlank()) Date() else dateFormat.parse(dateString)
            val calendar = Calendar.getInstance(Locale.US).apply { time = date!! }

            // The picker reports a zero-based month, so one is added before formatting. For
            // example, month 2 and day 5 produce "03/05/" followed by the year.
            val picker = DatePickerDialog(it, { _, year, month, day ->
                listener.onDateDialogAction(this, "%02d".format(month + 1)
                        + "/" + "%02d".format(day) + "/" + year)
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE)
            )
            if (!minDateString.isNullOrBlank())
                // minDate takes epoch milliseconds, and the picker disables every day before it.
                picker.datePicker.minDate = dateFormat.parse(minDateString).time
            if (allowClear)
                // Clear closes the picker without reporting the selected date. Only the empty
                // string reaches the listener.
                picker.setButton(DatePickerDialog.BUTTON_NEUTRAL, "Clear") { _ , which ->
                    if (which == DatePickerDialog.BUTTON_NEUTRAL)
                        listener.onDateDialogAction(this, "")
                }

            picker
        } ?: throw IllegalStateException("Activity cannot be null")
    }
}
