/*
 * Drives the appointments screens end to end under Robolectric: the month calendar, the day view,
 * the create, update and delete form, a push that opens an appointment, and form validation. Each
 * test writes rows straight into backend.Backend tables, clicks through the UI, waits with
 * Steps.waitFor for the screens' background loads, then checks views or stored rows. Appointments
 * booked with ShadowGmsRpc.TOKEN belong to this device, and any other token stands for another
 * device. Dates are built from today's midnight, so the tests hold on any day.
 */
package com.sollerel.cargoloopandroid

import android.app.DatePickerDialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import device.AppTestRunner
import device.ShadowGmsRpc
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@RunWith(AppTestRunner::class)
class AppointmentsTest {
    /**
     * The same MM/dd/yyyy format serves both the stored DeliveryDate and the AppointmentDate
     * extra.
     */
    private val fmt = SimpleDateFormat("MM/dd/yyyy", Locale.US)
    /**
     * Today at 00:00:00.000 shifted by the given days. The time part must be zero because calendar
     * cells are found by exact Date equality.
     */
    private fun midnight(days: Int): Date = Calendar.getInstance().run {
        set(get(Calendar.YEAR), get(Calendar.MONTH), get(Calendar.DATE), 0, 0, 0); set(Calendar.MILLISECOND, 0)
        add(Calendar.DATE, days); time
    }
    private val tomorrow = midnight(1)
    /**
     * A getter, so each use reads the table again and sees rows added since.
     */
    private val appointments get() = backend.Backend.table("appointments")

    /** A vehicle the lot number check finds (until vehicles are seeded); an appointment tomorrow, returning its ID. */
    private fun vehicle(lot: String, terminal: String = "1") {
        // IDs come from nextId and are stored as strings, like every other column.
        backend.Backend.table("vehicles").add(mutableMapOf("ID" to backend.Backend.nextId("vehicles").toString(), "LotNumber" to lot, "TerminalID" to terminal))
    }
    /**
     * Returns the new row's ID. The end time is one hour after the start: "09:00" takes "09", adds
     * 1 and gives "10:00". This assumes an HH:mm start.
     */
    private fun book(time: String, terminal: String = "1", token: String = ShadowGmsRpc.TOKEN): String {
        val id = backend.Backend.nextId("appointments").toString()
        appointments.add(mutableMapOf("ID" to id, "DeviceToken" to token, "TerminalID" to terminal, "Phone" to "555-0100",
            "DriverContactName" to "Pat Porter", "DriverPhone" to "555-0101", "DriverName" to "Dan Driver", "UnitsCount" to "1",
            "LotNumber" to "L-100", "LotNumbers" to "", "DeliveryDate" to fmt.format(tomorrow), "DeliveryTime" to time,
            "DeliveryEndTime" to "%02d:00".format(time.take(2).toInt() + 1)))
        return id
    }

    /** The Appointments tile, once the device has its FCM token. */
    private fun calendar(main: MainActivity): AppointmentsActivity {
        // Waits for the device token because the calendar marks appointments by this device's
        // token.
        Steps.waitFor { main.app.deviceToken != null }
        main.findViewById<View>(R.id.appointmentView).performClick()
        // Steps.next returns the activity the tap started.
        return Steps.next(main, AppointmentsActivity::class.java)
    }
    /**
     * Reads every grid item from the adapter, including cells that are not in the month.
     */
    private fun cells(cal: AppointmentsActivity) = cal.findViewById<GridView>(R.id.calendarView).adapter.let { a ->
        (0 until a.count).map { a.getItem(it) as AppointmentCalendarItem } }
    private fun cell(cal: AppointmentsActivity, date: Date) = cells(cal).first { it.dateValue == date }
    /** Taps tomorrow's cell; the day view's controller, so a test can bring it back to the front. */
    private fun day(cal: AppointmentsActivity): ActivityController<AppointmentsDetailActivity> {
        // The view argument is null. Only the position of tomorrow's cell matters to the click
        // handler.
        cal.findViewById<GridView>(R.id.calendarView).performItemClick(null, cells(cal).indexOfFirst { it.dateValue == tomorrow }, 0)
        // Builds the started day view from the calendar's next started intent, so tests can drive
        // its lifecycle themselves.
        return Robolectric.buildActivity(AppointmentsDetailActivity::class.java, shadowOf(cal).nextStartedActivity).setup()
    }
    private fun texts(detail: AppointmentsDetailActivity) =
        detail.findViewById<RelativeLayout>(R.id.appointmentsView).children.filterIsInstance<TextView>().map { it.text.toString() }.toList()
    /** A new appointment for tomorrow, started as the day view's New button starts it. */
    private fun newForm() = Robolectric.buildActivity(AppointmentActivity::class.java, Intent()
        .putExtra("AppointmentDate", fmt.format(tomorrow)).putExtra("AppointmentID", null as Int?)).setup().get().also { Steps.settle() }
    /**
     * Text of the latest AlertDialog's message view. It throws when the latest dialog is not an
     * AlertDialog.
     */
    private fun message() = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()
    private fun AppointmentActivity.fill(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    @Test
    fun calendarMarksTheDaysOfThisDevice() {
        book("09:00")
        val cal = calendar(Steps.start())
        Steps.waitFor { cell(cal, tomorrow).hasAppointment }
        assertEquals(4, cells(cal).count { it.isMonth })
        assertFalse(cell(cal, midnight(0)).hasAppointment)
        // Started through Steps.start, the calendar hides the terminal picker.
        assertEquals(View.GONE, cal.findViewById<Button>(R.id.terminalButton).visibility)
    }

    @Test
    fun filterUserPicksTerminalAndMarksAreRecounted() {
        // The appointment belongs to another device and terminal 2, so it appears only after the
        // staff user switches terminal.
        book("09:00", terminal = "2", token = "other-device-token")
        val cal = calendar(Steps.loggedIn("staff", "staff123"))
        assertEquals("New Jersey >", cal.findViewById<Button>(R.id.terminalButton).text.toString())
        assertFalse(cell(cal, tomorrow).hasAppointment)
        cal.findViewById<Button>(R.id.terminalButton).performClick()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        val list = sheet.findViewById<RecyclerView>(R.id.filterView)!!
        // RecyclerView creates its view holders only during layout. Without measure and layout,
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals("Georgia >", cal.findViewById<Button>(R.id.terminalButton).text.toString())
        // Choosing another terminal reloads the marks for the month.
        Steps.waitFor { cell(cal, tomorrow).hasAppointment }
    }

    @Test
    fun dayViewShowsABarPerAppointment() {
        book("09:00")
        val detail = day(calendar(Steps.start())).get()
        Steps.waitFor { detail.findViewById<TextView>(R.id.resultsLabel).text == "Results: 1" }
        // The bar shows the unit count, the driver and a start-to-end range built from the booked
        // times.
        assertTrue(texts(detail).containsAll(listOf("1 vehicle", "Dan Driver", "09:00 - 10:00")))
    }

    @Test
    fun newAppointmentIsCreatedOnAFreeSlot() {
        vehicle("L-100"); vehicle("L-101")
        // Another device holds 08:00, so the form's time settles on the next free slot, 09:00. An
        // empty day settles on 08:00.
        book("08:00", token = "other-device-token")
        val dayView = day(calendar(Steps.start()))
        dayView.get().findViewById<Button>(R.id.newButton).performClick()
        val form = Steps.next(dayView.get(), AppointmentActivity::class.java)
        form.fill(R.id.phoneNumberText, "555-0300"); form.fill(R.id.driverContactNameText, "Ann Agent")
        form.fill(R.id.driverPhoneText, "555-0301"); form.fill(R.id.driverNameText, "Ned Newman")
        form.findViewById<EditText>(R.id.unitsCountText).performClick()
        val units = form.findViewById<NumberPicker>(R.id.unitsCountPicker)
        units.value = 2
        // Setting value in code does not call the listener, so the test calls it by hand to show
        // the second lot field.
        shadowOf(units).onValueChangeListener.onValueChange(units, 1, 2)
        assertEquals(View.VISIBLE, form.findViewById<EditText>(R.id.lotNumberText2).visibility)
        form.fill(R.id.lotNumberText, "L-100"); form.fill(R.id.lotNumberText2, "L-101")
        form.findViewById<Button>(R.id.dateButton).performClick()
        Steps.settle(100)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // The picker's minimum is today at midnight, so past days cannot be chosen.
        assertEquals(midnight(0).time, picker.datePicker.minDate)
        Calendar.getInstance().apply { time = tomorrow }.let { picker.updateDate(it.get(Calendar.YEAR), it.get(Calendar.MONTH), it.get(Calendar.DATE)) }
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        Steps.waitFor { form.findViewById<Button>(R.id.timeButton).text == "09:00" }
        form.findViewById<Button>(R.id.createButton).performClick()
        Steps.waitFor { form.isFinishing }
        val stored = appointments.last()
        // The second lot number is stored in LotNumbers, and the row carries this device's token.
        assertEquals(listOf(ShadowGmsRpc.TOKEN, "L-100", "L-101", "09:00", "Ned Newman"),
            listOf("DeviceToken", "LotNumber", "LotNumbers", "DeliveryTime", "DriverName").map { stored[it] })
        // Cycling the lifecycle makes the day view load again on resume, which brings in the new
        // bar.
        dayView.pause().stop().restart().start().resume()
        Steps.waitFor { texts(dayView.get()).contains("Ned Newman") }
    }

    @Test
    fun existingAppointmentIsUpdatedThenDeleted() {
        vehicle("L-100")
        val id = book("10:00")
        val dayView = day(calendar(Steps.start()))
        fun open(driver: String): AppointmentActivity {
            Steps.waitFor { texts(dayView.get()).contains(driver) }
            // Each bar's tag is its appointment ID as an Int.
            dayView.get().findViewById<RelativeLayout>(R.id.appointmentsView).children.first { it.tag == id.toInt() }.performClick()
            return Steps.next(dayView.get(), AppointmentActivity::class.java).also { f ->
                Steps.waitFor { f.findViewById<Button>(R.id.timeButton).text == "10:00" }
            }
        }
        var form = open("Dan Driver")
        // An existing appointment turns the create button into Update.
        assertEquals("Update", form.findViewById<Button>(R.id.createButton).text.toString())
        assertEquals("Dan Driver", form.findViewById<EditText>(R.id.driverNameText).text.toString())
        form.fill(R.id.driverNameText, "Dave Driver")
        form.findViewById<Button>(R.id.createButton).performClick()
        Steps.waitFor { form.isFinishing }
        assertEquals("Dave Driver", backend.Backend.row("appointments", "ID", id)["DriverName"])

        // The day view reloads so the bar shows the new driver before the form is opened again.
        dayView.pause().stop().restart().start().resume()
        form = open("Dave Driver")
        form.findViewById<Button>(R.id.deleteButton).performClick()
        Steps.settle(100)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Steps.waitFor { form.isFinishing }
        assertNull(backend.Backend.row("appointments", "ID", id))
    }

    @Test
    fun pushOpensAPastAppointmentReadOnly() {
        // The push data names an appointment on a past date, and the form opens it read-only.
        val push = hashMapOf("type" to "APP", "action" to "U", "id" to "1", "date" to "03/14/2024")
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("NotificationData", push)).setup().get()
        val form = Steps.next(main, AppointmentActivity::class.java)
        Steps.waitFor { form.findViewById<EditText>(R.id.phoneNumberText).text.toString() == "555-0100" }
        assertEquals("03/14/2024", form.findViewById<Button>(R.id.dateButton).text.toString())
        assertEquals(View.GONE, form.findViewById<Button>(R.id.createButton).visibility)
        assertEquals(View.GONE, form.findViewById<Button>(R.id.deleteButton).visibility)
        // Read-only also means the text fields cannot take focus.
        assertFalse(form.findViewById<EditText>(R.id.driverNameText).isFocusable)
        assertEquals(4, form.findViewById<LinearLayout>(R.id.notesView).childCount)
    }

    @Test
    fun emptyRequiredFieldIsRefused() {
        // The phone is left empty while every other required field is filled.
        vehicle("L-100")
        val form = newForm()
        form.fill(R.id.driverContactNameText, "Ann Agent"); form.fill(R.id.driverPhoneText, "555-0301")
        form.fill(R.id.driverNameText, "Ned Newman"); form.fill(R.id.lotNumberText, "L-100")
        form.findViewById<Button>(R.id.timeButton).performClick()
        // Tapping the time button picks the first free slot of the empty day.
        Steps.waitFor { form.findViewById<Button>(R.id.timeButton).text == "08:00" }
        val count = appointments.size
        form.findViewById<Button>(R.id.createButton).performClick()
        Steps.settle(100)
        // The first empty required field is named, and no row is added.
        assertEquals("Please enter the Phone", message())
        assertEquals(count, appointments.size)
    }

    @Test
    fun unknownLotNumberShowsTheServiceMessage() {
        val form = newForm()
        // This lot number has no row in the vehicles table.
        form.fill(R.id.lotNumberText, "NO-SUCH-LOT")
        form.findViewById<Button>(R.id.timeButton).performClick()
        Steps.waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        assertTrue(message().startsWith("Appointments are not available for Non-CargoLoop units"))
        // The time picker stays hidden after the lot check fails.
        assertEquals(View.GONE, form.findViewById<NumberPicker>(R.id.timePicker).visibility)
    }
}
