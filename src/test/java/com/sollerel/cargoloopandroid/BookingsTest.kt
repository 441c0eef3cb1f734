/*
 * Drives the bookings screen through Robolectric as the "drayage" and "staff" users, then checks
 * both what the screen shows and the rows left in Backend's tables. Each test logs in through
 * Steps, opens BookingsActivity from the main screen and works it by clicks. The app answers on
 * background threads, so screen reads go through check() or row(), which poll until the expected
 * value appears. Private helpers lay out whole RecyclerViews so every row has a holder, and they
 * tap filter sheets and confirm dialogs. Tests that hold the Backend class monitor delay the
 * backend's answers to show how the screen copes with late replies.
 */
package com.sollerel.cargoloopandroid

import adapters.BookingImagesAdapter
import adapters.BookingsAdapter
import adapters.BookingsFiltersAdapter
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import com.google.android.material.bottomsheet.BottomSheetDialog
import device.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(AppTestRunner::class)
class BookingsTest {
    /**
     * Logs in, taps the bookings tile on the main screen and returns the BookingsActivity that the
     * tap started, as Steps.next hands it over.
     */
    private fun open(user: String, password: String): BookingsActivity {
        val main = Steps.loggedIn(user, password)
        main.findViewById<View>(R.id.bookingsView).performClick()
        return Steps.next(main, BookingsActivity::class.java)
    }

    /** Lays the whole list out (the test screen shows only a few rows) and returns the holders laid out. */
    private fun <T : RecyclerView.ViewHolder> holders(rv: RecyclerView): List<T> {
        // An exact size of 1080 by 30000 pixels makes the RecyclerView lay out every row, so
        // findViewHolderForAdapterPosition finds a holder for each position; positions still
        // without one are dropped by mapNotNull.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 30000)
        // The cast to T is unchecked, so a wrong type argument fails only where a holder's fields
        // are used.
        @Suppress("UNCHECKED_CAST")
        return (0 until rv.adapter!!.itemCount).mapNotNull { rv.findViewHolderForAdapterPosition(it) as T? }
    }

    private fun rows(a: BookingsActivity) = holders<BookingsAdapter.BookingsItemHolder>(a.findViewById(R.id.bookingsView))
    /**
     * Booking numbers of the laid-out rows, top to bottom, in the form the tests compare with
     * their expected lists.
     */
    private fun numbers(a: BookingsActivity) = rows(a).map { it.bookingValue.text.toString() }
    private fun row(a: BookingsActivity, number: String): BookingsAdapter.BookingsItemHolder {
        // Waits up to 30 for the number to appear before picking its row; first() throws if it
        // never does.
        Steps.waitFor(30) { numbers(a).contains(number) }
        return rows(a).first { it.bookingValue.text.toString() == number }
    }

    /** Waits (the app's calls run on IO threads, slowly on a busy machine) until actual() equals expected, then asserts it. */
    private fun <T> check(expected: T, actual: () -> T) {
        // If the wait gives up, runCatching swallows what it throws, so that assertEquals fails
        // with the expected and actual values instead.
        runCatching { Steps.waitFor(30) { actual() == expected } }
        assertEquals(expected, actual())
    }
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * The backend's bookings row whose ID column equals id, read directly to check what the app
     * saved; the tests index it by column name.
     */
    private fun booking(id: Int) = Backend.row("bookings", "ID", id)

    private fun search(a: BookingsActivity, keyword: String) {
        // Setting the text alone does not search; the IME search action triggers it, and an empty
        // keyword clears the search.
        a.findViewById<EditText>(R.id.searchText).apply { setText(keyword); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
    }

    /** Opens a filter sheet, taps the named entries and Select. */
    private fun filter(a: BookingsActivity, button: Int, vararg names: String) {
        a.findViewById<Button>(button).performClick()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        // Each name must match an entry label in the sheet exactly, or first() throws.
        for (name in names) holders<BookingsFiltersAdapter.FiltersItemHolder>(sheet.findViewById(R.id.filterView)!!)
            .first { it.nameLabel.text == name }.itemView.performClick()
        sheet.findViewById<Button>(R.id.selectButton)!!.performClick()
        // Gives the filtered reload time to start before the caller checks.
        Steps.settle(100)
    }

    private fun confirm() {
        // Gives the AlertDialog time to appear, so getLatestDialog returns it rather than an
        // earlier dialog.
        Steps.settle(100)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /**
     * The most recently added BookingDialog fragment, which is the one a row tap just opened.
     */
    private fun bookingDialog(a: BookingsActivity) = a.supportFragmentManager.fragments.filterIsInstance<BookingDialog>().last()

    @Test
    fun listShowsEachTabNarrowedByFiltersWithCounters() {
        val a = open("drayage", "drayage123")
        // The pickup tab comes up first, with its rows in this order.
        check(listOf("BK-1004", "BK-1006", "BK-1001", "BK-1002", "BK-1003")) { numbers(a) }
        // Before any filter the counters read 5 pickup, 5 return and 2 complete rows.
        check(listOf("(Pickup: 5)", "(Return: 5)", "(Complete: 2)")) {
            listOf(text(a, R.id.pickupCounterLabel), text(a, R.id.returnCounterLabel), text(a, R.id.completeCounterLabel)) }
        search(a, "1002")
        check(listOf("BK-1002")) { numbers(a) }
        // Clears the keyword so the status filter below applies to the whole list.
        search(a, "")
        // Keeping only Reserved and Picked Up leaves two pickup rows, and the pickup counter drops
        // from 5 to 2.
        filter(a, R.id.statusFilterButton, "Reserved", "Picked Up")
        check(listOf("BK-1004", "BK-1006")) { numbers(a) }
        check("(Pickup: 2)") { text(a, R.id.pickupCounterLabel) }
        a.findViewById<Button>(R.id.returnTabButton).performClick()
        check(listOf("BK-1013", "BK-1012", "BK-1010", "BK-1008", "BK-1009")) { numbers(a) }
        // The terminal filter adds to the status filter already set, so the return tab shrinks to
        // two Georgia rows and the pickup counter reaches 0.
        filter(a, R.id.terminalFilterButton, "Georgia")
        check(listOf("BK-1013", "BK-1009")) { numbers(a) }
        check("(Pickup: 0)") { text(a, R.id.pickupCounterLabel) }
        a.findViewById<Button>(R.id.completeTabButton).performClick()
        // All Terminals lifts the terminal filter, which leaves two complete rows.
        filter(a, R.id.terminalFilterButton, "All Terminals")
        check(listOf("BK-1006", "BK-1012")) { numbers(a) }
        // Custom dates: the sheet, then the first and the last day.
        filter(a, R.id.dateFilterButton, "Custom")
        val fmt = SimpleDateFormat("MM/dd/yyyy", Locale.US)
        for (daysAgo in listOf(5, 1)) {
            Steps.settle(100)
            // The day is daysAgo times 86400000 ms before now, computed as a Long. Formatted as
            // MM/dd/yyyy and split, it gives [month, day, year]; for example "03/15/2025" becomes
            // [3, 15, 2025]. updateDate takes a zero-based month, hence day[0] - 1.
            val day = fmt.format(Date(System.currentTimeMillis() - daysAgo * 86400000L)).split("/").map { it.toInt() }
            (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(day[2], day[0] - 1, day[1]) }
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Only BK-1013 falls between five days ago and one day ago, so the complete counter drops
        // to 1.
        check(listOf("BK-1013")) { numbers(a) }
        check("(Complete: 1)") { text(a, R.id.completeCounterLabel) }
    }

    @Test
    fun listClosedWhileLoading() {
        Steps.loggedIn("drayage", "drayage123")
        Steps.closedWhileLoading(BookingsActivity::class.java)
    }

    @Test
    fun driverReservesAndReleasesABooking() {
        val a = open("drayage", "drayage123")
        search(a, "BK-1001")
        check(listOf("BK-1001")) { numbers(a) }
        // Tapping the status button of an available row asks for confirmation, and confirming
        // reserves the row for the logged-in driver.
        row(a, "BK-1001").statusButton.performClick()
        confirm()
        check("Reserved") { row(a, "BK-1001").statusLabel.text.toString() }
        // The backend stores the reserved state as ReservedPickUp, while the row label reads
        // Reserved.
        assertEquals("ReservedPickUp", booking(1)["Status"])
        assertEquals("Dora Drayage", row(a, "BK-1001").driverValue.text.toString())
        // A second tap and confirm on the reserved row releases it: the label returns to Available
        // and the backend's DriverID is emptied.
        row(a, "BK-1001").statusButton.performClick()
        confirm()
        check("Available") { row(a, "BK-1001").statusLabel.text.toString() }
        assertEquals("", booking(1)["DriverID"])
    }

    @Test
    fun driverSavesContainerChassisAndReturnDate() {
        val a = open("drayage", "drayage123")
        row(a, "BK-1004").itemView.performClick()
        // Waits for the BookingDialog fragment to be added and shown.
        Steps.settle(200)
        var dialog = bookingDialog(a).dialog as AlertDialog
        // The container is typed in lower case; the saved value checked below is upper case.
        dialog.findViewById<EditText>(R.id.containerText)!!.setText("clxu7777777")
        dialog.findViewById<EditText>(R.id.chassisText)!!.setText("CH-777")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        check("CLXU7777777") { row(a, "BK-1004").containerValue.text.toString() }
        // Saving container and chassis on a reserved pickup row also moves its status to PickedUp,
        // and the complete counter goes from 2 to 3.
        assertEquals(listOf("CLXU7777777", "CH-777", "PickedUp"), listOf("ContainerNumber", "Chassis", "Status").map { booking(4)[it] })
        check("(Complete: 3)") { text(a, R.id.completeCounterLabel) }

        a.findViewById<Button>(R.id.returnTabButton).performClick()
        row(a, "BK-1010").itemView.performClick()
        Steps.settle(200)
        dialog = bookingDialog(a).dialog as AlertDialog
        // The date is read before saving to show that choosing spinner entry 1 leaves the stored
        // Date unchanged while the status becomes Returned.
        val returnDate = booking(10)["Date"]
        dialog.findViewById<Spinner>(R.id.dateSpinner)!!.setSelection(1)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        check("Returned") { row(a, "BK-1010").statusLabel.text.toString() }
        assertEquals(listOf(returnDate, "Returned"), listOf(booking(10)["Date"], booking(10)["Status"]))
    }

    @Test
    fun notesShowHistoryAndSaveANewNote() {
        val a = open("drayage", "drayage123")
        row(a, "BK-1004").notesValue.performClick()
        Steps.settle(200)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The notes dialog shows the earlier notes of BK-1004.
        assertTrue(dialog.findViewById<TextView>(R.id.notesValue)!!.text.contains("Gate opens at 7 am."))
        // The trailing space is dropped: the row shows "Bring the seal", and the stored Notes end
        // with ": Bring the seal" after a prefix the app writes.
        dialog.findViewById<EditText>(R.id.notesText)!!.setText("Bring the seal ")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        check("Bring the seal") { row(a, "BK-1004").notesValue.text.toString() }
        assertTrue(booking(4)["Notes"]!!.endsWith(": Bring the seal"))
    }

    @Test
    fun bookingPhotosListAddViewAndDelete() {
        val a = open("drayage", "drayage123")
        a.findViewById<Button>(R.id.returnTabButton).performClick()
        row(a, "BK-1010").itemView.performClick()
        Steps.settle(200)
        val dialog = bookingDialog(a).dialog as AlertDialog
        val images = dialog.findViewById<RecyclerView>(R.id.imageView)!!
        // BK-1010 starts with one photo in booking_images.
        check(1) { images.adapter!!.itemCount }

        // Add: the camera's gallery pick uploads, Complete returns the count to the dialog.
        dialog.findViewById<View>(R.id.uploadButton)!!.performClick()
        // The upload button starts CameraActivity for a result, and its intent carries UnitType
        // Booking and ImageType2 L.
        val cameraIntent = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(listOf("Booking", "L"), listOf(cameraIntent.getStringExtra("UnitType"), cameraIntent.getStringExtra("ImageType2")))
        // Builds CameraActivity from that same intent, so it sees the extras the bookings screen
        // passed.
        val camera = org.robolectric.Robolectric.buildActivity(CameraActivity::class.java, cameraIntent).setup().get()
        camera.findViewById<View>(R.id.galleryButton).performClick()
        val uri = Uri.parse("content://media/picked/1")
        // A 20 by 10 bitmap compressed to JPEG at quality 90 provides the picked picture's bytes,
        // registered below under the content uri the gallery returns.
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(camera.contentResolver).registerInputStream(uri, ByteArrayInputStream(jpeg.toByteArray()))
        // Answers the gallery request that the camera screen started with the picked uri, which
        // makes the camera screen upload the picture.
        shadowOf(camera).receiveResult(shadowOf(camera).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        check("uploaded: 1") { text(camera, R.id.uploadedCount) }
        // The upload adds a second booking_images row for booking 10.
        assertEquals(2, Backend.table("booking_images").count { it["BookingID"] == "10" })
        camera.findViewById<View>(R.id.completePhotoButton).performClick()
        // Returns the camera's result to the bookings screen under the original intent, so the
        // dialog refreshes its list to 2.
        shadowOf(a).receiveResult(cameraIntent, Activity.RESULT_OK, shadowOf(camera).resultIntent)
        check(2) { images.adapter!!.itemCount }

        // View: ImagesActivity gets both URLs.
        holders<BookingImagesAdapter.BookingImagesItemHolder>(images)[0].itemView.performClick()
        // Tapping a photo starts an activity whose Images extra holds the URL of every photo, here
        // 2.
        assertEquals(2, shadowOf(a).nextStartedActivity.getStringArrayListExtra("Images")!!.size)

        // Delete after confirmation.
        holders<BookingImagesAdapter.BookingImagesItemHolder>(images)[0].deleteButton.performClick()
        Steps.settle(200)
        confirm()
        check(1) { images.adapter!!.itemCount }
        // Position 0 is the row with ID 2, which the confirmed delete removes from booking_images.
        assertFalse(Backend.table("booking_images").any { it["ID"] == "2" })
    }

    @Test
    fun dialogsShownAtARecreateCloseWithoutACrash() {
        val main = Steps.loggedIn("drayage", "drayage123")
        main.findViewById<View>(R.id.bookingsView).performClick()
        // Building the activity from the intent the tile started gives a controller whose
        // recreate() can be called below.
        val screen = Robolectric.buildActivity(BookingsActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        // A booking, its notes, the reserve question and the first custom date, each open when the screen is recreated.
        for (open in listOf<(BookingsActivity) -> Unit>(
                { row(it, "BK-1004").itemView.performClick() },
                { row(it, "BK-1004").notesValue.performClick() },
                { row(it, "BK-1001").statusButton.performClick() },
                { it.findViewById<Button>(R.id.completeTabButton).performClick(); filter(it, R.id.dateFilterButton, "Custom") })) {
            // Each lambda opens one dialog. After recreate() the new activity must hold no
            // DialogFragment, so each dialog is dismissed rather than restored.
            open(screen.get())
            Steps.settle(200)
            assertTrue(screen.get().supportFragmentManager.fragments.any { it is DialogFragment })
            screen.recreate()
            Steps.settle(200)
            assertTrue(screen.get().supportFragmentManager.fragments.none { it is DialogFragment })
        }
    }

    @Test
    fun aPhotoDeleteRemovesItsPhotoWhenAnotherIsTappedMeanwhile() {
        val second = "https://www.freight-service.example:44381/files/booking-10-2.jpg"
        // A second photo for booking 10 is inserted before the screen opens, so the dialog lists
        // two.
        Backend.table("booking_images").add(linkedMapOf("ID" to "4", "BookingID" to "10", "ImageType" to "L", "URL" to second))
        val a = open("drayage", "drayage123")
        a.findViewById<Button>(R.id.returnTabButton).performClick()
        row(a, "BK-1010").itemView.performClick()
        Steps.settle(200)
        val images = (bookingDialog(a).dialog as AlertDialog).findViewById<RecyclerView>(R.id.imageView)!!
        check(2) { images.adapter!!.itemCount }
        // Scrolls to the position and returns the holder laid out there, matched by
        // adapterPosition because the rows may have shifted after a removal.
        val photo = { position: Int -> images.scrollToPosition(position)
            holders<BookingImagesAdapter.BookingImagesItemHolder>(images).first { it.adapterPosition == position } }
        // The stand-in answers the first photo's delete only after the second one's Delete is tapped.
        synchronized(Backend::class.java) {
            photo(0).deleteButton.performClick()
            confirm()
            Steps.settle(100)
            photo(1).deleteButton.performClick()
            Steps.settle(100)
        }
        // Only the confirmed delete takes effect, and it removes ID 2, the photo it was asked for,
        // even though the list was touched meanwhile; the photo left is the one added above.
        check(1) { images.adapter!!.itemCount }
        assertFalse(Backend.table("booking_images").any { it["ID"] == "2" })
        photo(0).itemView.performClick()
        assertEquals(listOf(second), shadowOf(a).nextStartedActivity.getStringArrayListExtra("Images"))
    }

    @Test
    fun employeeSeesHisTerminalReadOnly() {
        // The staff user sees only three pickup rows, with the terminal filter fixed on New
        // Jersey.
        val a = open("staff", "staff123")
        check(listOf("BK-1004", "BK-1006", "BK-1001")) { numbers(a) }
        assertEquals("New Jersey >", text(a, R.id.terminalFilterButton))
        row(a, "BK-1001").statusButton.performClick()
        Steps.settle(200)
        // For an employee the status button opens no ConfirmDialog, so nothing gets reserved.
        assertTrue(a.supportFragmentManager.fragments.none { it is ConfirmDialog })
        row(a, "BK-1004").itemView.performClick()
        Steps.settle(200)
        val dialog = bookingDialog(a).dialog as AlertDialog
        // For an employee the booking dialog hides editing and upload, and its positive button
        // reads OK.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.containerText)!!.visibility)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.uploadButton)!!.visibility)
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
    }

    @Test
    fun aSaveOnAChangedBookingShowsTheServerMessageAndTheCurrentRow() {
        val a = open("drayage", "drayage123")
        val row = row(a, "BK-1001")
        // Changes the row in the backend behind the app's back, so it now reads as reserved by
        // driver 6.
        booking(1)!!["Status"] = "ReservedPickUp"
        booking(1)!!["DriverID"] = "6"
        row.statusButton.performClick()
        confirm()
        // The reserve is refused: the row shows the backend's current Reserved state, and an alert
        // carries the server's message.
        check("Reserved") { row(a, "BK-1001").statusLabel.text.toString() }
        assertEquals("The booking has been changed meanwhile.", (ShadowDialog.getLatestDialog() as AlertDialog)
            .findViewById<TextView>(android.R.id.message)!!.text.toString())
    }
}
