/*
 * Edits one delivery appointment: contact fields, a unit count with up to ten lot number fields, a
 * date and a delivery time slot. onCreate wires the views and then starts bindAppointment on the
 * main scope. The time picker's change handler reads slot labels from deliveryTimeList, and save
 * accepts only a time found in that list. save checks the fields in a fixed order and reports the
 * first missing one; otherwise it creates or updates through IAppointment, depending on whether
 * appointment has an id. Delete goes through a confirm dialog, and an OK reply from the server
 * closes the screen.
 */
package com.sollerel.cargoloopandroid

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.NumberPicker
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import classlib.IAppointment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * One delivery appointment: a new one (no AppointmentID) for AppointmentDate, or an existing one,
 * which can be updated or deleted while its date is still ahead. Works without login; the device
 * is identified by its FCM token.
 */
class AppointmentActivity : AppCompatActivity(), InfoDialog.InfoDialogListener, DateDialog.DateDialogListener,
    ConfirmDialog.ConfirmDialogListener {

    /**
     * The application object; save takes the device token from it.
     */
    private lateinit var app: CargoLoop

    /**
     * Coroutines started here run on the main thread, so their results can update views directly.
     */
    private val scope = MainScope()

    /**
     * An id of null means a new appointment, and save then calls create instead of update.
     */
    var appointment = IAppointment()
    /**
     * A MM/dd/yyyy string, or null until a date is known; while it is null the time button fetches
     * nothing.
     */
    var appointmentDate: String? = null
    /**
     * The offered slot labels. The placeholder text "Time" is never in this list, so save rejects
     * it.
     */
    var deliveryTimeList = ArrayList<String>()

    // MM/dd/yyyy of today, the earliest date the date dialog offers.
    private var todayString: String? = null

    /**
     * Ten fields; the unit picker's maximum is this size, so each unit has one field.
     */
    private val lotNumberIDs = listOf(R.id.lotNumberText, R.id.lotNumberText2, R.id.lotNumberText3, R.id.lotNumberText4,
        R.id.lotNumberText5, R.id.lotNumberText6, R.id.lotNumberText7, R.id.lotNumberText8, R.id.lotNumberText9,
        R.id.lotNumberText10)

    companion object {
        // The fragment tag tells onConfirmDialogAction which question was answered.
        private const val TAG_DELETE: String = "1"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_appointment)

        app = applicationContext as CargoLoop

        // A null date leaves the date button reading "Date".
        appointmentDate = intent.getStringExtra("AppointmentDate")
        // Null from the day view's new button; an Int from the day view's bars and from a push.
        val appointmentID = intent.getSerializableExtra("AppointmentID") as Int?

        val dateFormatter = SimpleDateFormat("MM/dd/yyyy", Locale.US)
        val calendar = Calendar.getInstance(Locale.US)
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DATE)
        // clear() resets every field, including the hour, so after setting the date back, today is
        // midnight rather than the current moment.
        calendar.clear()
        calendar.set(year, month, day)
        val today = calendar.time
        todayString = dateFormatter.format(today)

        findViewById<Button>(R.id.backButton).setOnClickListener {
            finish()
        }

        findViewById<NumberPicker>(R.id.unitsCountPicker).minValue = 1
        findViewById<NumberPicker>(R.id.unitsCountPicker).maxValue = lotNumberIDs.size
        // Keeps the text field and the visible lot fields in step with the picker.
        findViewById<NumberPicker>(R.id.unitsCountPicker).setOnValueChangedListener { _, _, newVal ->
            findViewById<EditText>(R.id.unitsCountText).setText(newVal.toString())
            setUnits(newVal)
        }
        findViewById<EditText>(R.id.unitsCountText).setOnClickListener {
            val picker = findViewById<NumberPicker>(R.id.unitsCountPicker)
            // Tapping the count field toggles the picker's visibility.
            picker.visibility = if (picker.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }

        findViewById<Button>(R.id.dateButton).text = appointmentDate ?: "Date"
        findViewById<Button>(R.id.dateButton).setOnClickListener {
            // Passes the current date and today as the earliest date the dialog offers.
            DateDialog(appointmentDate, todayString).show(supportFragmentManager, null)
        }

        // The slots depend on the date, the unit count and the first lot number, so they are
        // fetched when the time is asked for.
        findViewById<Button>(R.id.timeButton).setOnClickListener {
            if (appointmentDate != null)
                scope.launch { loadDeliveryTimes() }
        }
        // newVal is used as an index into deliveryTimeList, so the picker's range must match that
        // list.
        findViewById<NumberPicker>(R.id.timePicker).setOnValueChangedListener { _, _, newVal ->
            findViewById<Button>(R.id.timeButton).text = deliveryTimeList[newVal]
        }

        findViewById<Button>(R.id.createButton).setOnClickListener {
            save()
        }

        findViewById<Button>(R.id.deleteButton).setOnClickListener {
            ConfirmDialog("Do you want to delete the appointment?").show(supportFragmentManager, TAG_DELETE)
        }

        // Starts only after every listener is set.
        scope.launch { bindAppointment(appointmentID, dateFormatter, today) }
    }

    /** Shows as many lot number fields as there are units. */
    fun setUnits(count: Int) {
        // Starts at 1, so the first field is always shown; with count 3, fields 1 and 2 are shown
        // and 3 to 9 are hidden.
        for (idx in 1 until lotNumberIDs.size)
            findViewById<EditText>(lotNumberIDs[idx]).visibility = if (idx < count) View.VISIBLE else View.GONE
    }

    private fun save() {
        val phone = findViewById<EditText>(R.id.phoneNumberText).text.toString().trim()
        val driverContactName = findViewById<EditText>(R.id.driverContactNameText).text.toString().trim()
        val driverPhone = findViewById<EditText>(R.id.driverPhoneText).text.toString().trim()
        val driverName = findViewById<EditText>(R.id.driverNameText).text.toString().trim()
        val unitsCount = findViewById<NumberPicker>(R.id.unitsCountPicker).value
        // Reads only the first unitsCount fields, so text left in hidden fields is ignored.
        val lotNumbers = lotNumberIDs.take(unitsCount).map { findViewById<EditText>(it).text.toString().trim() }
        val deliveryTime = findViewById<Button>(R.id.timeButton).text.toString()

        // Only the first blank field in this order is reported, so a blank phone and a blank
        // driver name report just "Phone".
        val missing = if (phone.isBlank()) "Phone"
            else if (driverContactName.isBlank()) "Driver Contact Name"
            else if (driverPhone.isBlank()) "Driver Phone"
            else if (driverName.isBlank()) "Driver Name"
            else if (lotNumbers.any { it.isBlank() }) "Lot Number"
            else if (appointmentDate == null || !deliveryTimeList.contains(deliveryTime)) "Delivery Time"
            else null
        if (missing != null) {
            InfoDialog("Please enter the $missing").show(supportFragmentManager, null)
            return
        }

        // The date and the slot label are joined with one space.
        val deliveryDate = "$appointmentDate $deliveryTime"
        scope.launch {
            val result = if (appointment.id == null)
                IAppointment.create(phone, driverContactName, driverPhone, driverName, unitsCount,
                    lotNumbers.joinToString(","), deliveryDate, app.deviceToken)
            else
                IAppointment.update(appointment.id!!, phone, driverContactName, driverPhone, driverName, unitsCount,
                    lotNumbers.joinToString(","), deliveryDate, app.deviceToken)
            // A null result means the server could not be reached.
            if (result == null)
                InfoDialog(null, R.string.message_not_accessible).show(supportFragmentManager, null)
            else if (result.result == "OK")
                finish()
            else
                InfoDialog(result.message ?: result.result).show(supportFragmentManager, null)
        }
    }

    override fun onInfoDialogAction(dialog: DialogFragment) {
    }

    override fun onDateDialogAction(dialog: DialogFragment, dateString: String) {
        // A new date voids the old slot: the time button is reset to "Time", so save refuses until
        // a slot from the new list is picked.
        appointmentDate = dateString
        findViewById<Button>(R.id.dateButton).text = dateString
        findViewById<Button>(R.id.timeButton).text = "Time"
        scope.launch { loadDeliveryTimes() }
    }

    override fun onConfirmDialogAction(dialog: DialogFragment, confirm: Boolean) {
        when (dialog.tag) {
            TAG_DELETE -> if (confirm) scope.launch {
                // delete returns a string: "OK" closes the screen, a blank string is shown as the
                // not-accessible message, and any other text is shown as it is.
                val result = IAppointment.delete(appointment.id!!)
                if (result == "OK")
                    finish()
                else if (result.isBlank())
                    InfoDialog(null, R.string.message_not_accessible).show(supportFragmentManager, null)
                else
                    InfoDialog(result).show(supportFragmentManager, null)
            }
        }
    }
}
