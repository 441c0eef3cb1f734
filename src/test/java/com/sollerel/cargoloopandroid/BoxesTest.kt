/*
 * Tests the boxes list, the single-box screen and their dialogs through Robolectric, logged in as
 * "staff" or "client", and checks both the views and Backend's tables. A lateinit MainActivity
 * keeps one login per test, so reopening the list reuses it. Each test reaches BoxesActivity
 * through the main screen's tile, then reaches BoxActivity, CameraActivity or ScanActivity through
 * the intents the app starts, answering their results by hand. Loading runs off the main thread,
 * so checks wait through Steps.waitFor or assertRows. Tests that hold the Backend class monitor
 * delay the backend's answers, and some add 200 box rows or reload the backend to end the session.
 */
package com.sollerel.cargoloopandroid

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import device.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration
import javax.imageio.ImageIO

@RunWith(AppTestRunner::class)
class BoxesTest {
    /**
     * Set by the first boxes() call, or directly by tests that log in themselves. JUnit builds a
     * new test instance for each test method, so it never carries over between tests.
     */
    private lateinit var main: MainActivity

    /** Taps the Boxes tile (after a login the first time) and waits for the first page. */
    private fun boxes(user: String = "staff", camera: Boolean = false): BoxesActivity {
        // The password is the user name plus 123, so "staff" logs in with "staff123". A later call
        // ignores user because main is already set.
        if (!::main.isInitialized) main = Steps.loggedIn(user, user + "123")
        // Set before each tap, so the screen that opens sees the camera feature as the caller
        // chose; the scan and photo tests need it true.
        shadowOf(main.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, camera)
        main.findViewById<View>(R.id.boxView).performClick()
        return Steps.next(main, BoxesActivity::class.java)
    }

    /** The list laid out on a tall screen. */
    private fun list(boxes: BoxesActivity) = boxes.findViewById<RecyclerView>(R.id.boxView).apply {
        // A height of 4000 px lays out only the rows that fit, and rows() reads just these
        // laid-out children, not every adapter item.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
    }

    /** The tracking numbers of the rows on screen. */
    private fun rows(boxes: BoxesActivity): List<String> = list(boxes).let { l ->
        (0 until l.childCount).map { l.getChildAt(it).findViewById<TextView>(R.id.trackingNumberLabel).text.toString() }
    }

    /** Waits for the rows to load, then compares them. */
    private fun assertRows(boxes: BoxesActivity, vararg expected: String) {
        // runCatching swallows the wait's failure, so assertEquals reports the expected and actual
        // rows.
        runCatching { Steps.waitFor { rows(boxes) == expected.toList() } }
        assertEquals(expected.toList(), rows(boxes))
    }

    private fun select(boxes: BoxesActivity, spinner: Int, label: String) {
        // Selects the first position whose item equals the label, and first() throws if none does.
        // Idling the main looper for 100 ms lets the selection listener run before Steps.settle.
        boxes.findViewById<Spinner>(spinner).let { s -> s.setSelection((0 until s.count).first { s.getItemAtPosition(it) == label }) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Steps.settle()
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Picks one picture in the CameraActivity that `from` started, taps Done and hands the result back to `from`. */
    private fun photo(from: Activity) {
        val camera = Steps.next(from, CameraActivity::class.java)
        val uri = Uri.parse("content://media/external/images/media/7")
        // A 64 by 48 RGB image written as JPEG by ImageIO provides real picture bytes for the
        // content uri.
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        shadowOf(camera.contentResolver).registerInputStream(uri, ByteArrayInputStream(jpeg.toByteArray()))
        camera.findViewById<View>(R.id.galleryButton).performClick()
        // Answers the gallery request that CameraActivity started, using the uri above.
        shadowOf(camera).receiveResult(shadowOf(camera).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        Steps.waitFor { text(camera, R.id.uploadedCount) == "uploaded: 1" }
        camera.findViewById<View>(R.id.completePhotoButton).performClick()
        // camera.intent is the intent `from` used to start it, so the result reaches the request
        // `from` is waiting on.
        shadowOf(from).receiveResult(camera.intent, Activity.RESULT_OK, shadowOf(camera).resultIntent)
        Steps.settle()
    }

    @Test
    fun listSearchesFiltersAndKeepsTheFilter() {
        var boxes = boxes()
        // A dispatcher starts on its own terminal and New.
        assertRows(boxes, "TRK100002", "TRK100001")
        boxes.findViewById<EditText>(R.id.searchText).apply { setText("100001"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        assertRows(boxes, "TRK100001")
        // Clears the keyword so it no longer narrows the filtered lists below.
        boxes.findViewById<EditText>(R.id.searchText).setText("")
        select(boxes, R.id.terminalSpinner, "Georgia")
        select(boxes, R.id.statusSpinner, "At Terminal")
        // Georgia combined with At Terminal leaves only TRK100003.
        assertRows(boxes, "TRK100003")
        // Opened again, the list comes back with the same filter (BoxesActivity reads app.boxesStatus).
        boxes.findViewById<View>(R.id.homeButton).performClick()
        boxes = boxes()
        assertRows(boxes, "TRK100003")
    }

    @Test
    fun clientSeesEveryBoxAndPagesThrough() {
        // Copies box 1003 200 times, with IDs 2001 to 2200 and tracking numbers TRK31 to TRK3200,
        // so the client's list fills a whole first page.
        for (i in 1..200) backend.Backend.table("boxes").add(LinkedHashMap(backend.Backend.row("boxes", "ID", 1003)!!)
                .apply { put("ID", "${2000 + i}"); put("TrackingNumber", "TRK3${i}") })
        val boxes = boxes("client")
        // A client cannot add boxes and starts with status All.
        assertEquals(View.GONE, boxes.findViewById<View>(R.id.addNewButton).visibility)
        assertEquals("All", boxes.findViewById<Spinner>(R.id.statusSpinner).selectedItem)
        // The first page holds 200 rows.
        assertEquals(200, list(boxes).adapter!!.itemCount)
        val inserted = mutableListOf<Pair<Int, Int>>()
        list(boxes).adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { inserted += positionStart to itemCount }
        })
        // Scrolled to the last row, the next page comes: 5 rows inserted after the 200.
        list(boxes).scrollBy(0, 1_000_000)
        Steps.waitFor { list(boxes).adapter!!.itemCount == 205 }
        // The observer saw one insertion: 5 rows starting at position 200, which brings the count
        // to 205.
        assertEquals(listOf(200 to 5), inserted)
        list(boxes).scrollBy(0, 1_000_000)
        // After scrolling to the end, the last row is TRK100001.
        assertEquals("TRK100001", rows(boxes).last())
    }

    @Test
    fun newBoxDialogClosesWhenTheListIsRecreated() {
        main = Steps.loggedIn("staff", "staff123")
        // Opened directly after login, without going through the main screen's tile.
        val screen = Robolectric.buildActivity(BoxesActivity::class.java).setup().also { Steps.settle() }
        screen.get().findViewById<View>(R.id.addNewButton).performClick()
        Steps.settle()
        screen.recreate()
        Steps.settle()
        // The new-box dialog, open when recreate() ran, is not restored.
        assertTrue(screen.get().supportFragmentManager.fragments.none { it is VehicleNewDialog })
    }

    @Test
    fun aSecondSearchBeforeTheFirstIsAnsweredShowsOnlyItsRows() {
        val boxes = boxes()
        assertRows(boxes, "TRK100002", "TRK100001")
        // While the Backend class monitor is held, both searches are sent before either is
        // answered; once both answers arrive, only the second keyword's row may remain.
        synchronized(backend.Backend::class.java) {
            for (search in listOf("100001", "100002")) {
                boxes.findViewById<EditText>(R.id.searchText).apply { setText(search); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
                Steps.settle(200)
            }
        }
        Steps.settle()
        assertRows(boxes, "TRK100002")
    }

    @Test
    fun listClosedWhileLoading() {
        main = Steps.loggedIn("staff", "staff123")
        Steps.closedWhileLoading(BoxesActivity::class.java)
    }

    @Test
    fun scanSearchesEveryTerminalAndStatus() {
        // camera = true so that the scan button can start ScanActivity.
        val boxes = boxes(camera = true)
        boxes.findViewById<View>(R.id.scanVinButton).performClick()
        val scan = shadowOf(boxes).nextStartedActivityForResult.intent
        assertEquals(ScanActivity::class.java.name, scan.component!!.className)
        // The scanned code comes back as the VIN extra, and the list searches it across every
        // terminal, so the terminal spinner moves to All.
        shadowOf(boxes).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("VIN", "TRK100005"))
        assertRows(boxes, "TRK100005")
        assertEquals("All", boxes.findViewById<Spinner>(R.id.terminalSpinner).selectedItem)
    }

    @Test
    fun newBoxIsSavedThenTheCameraOpens() {
        val boxes = boxes()
        boxes.findViewById<View>(R.id.addNewButton).performClick()
        Steps.settle()
        val create = dialog()
        create.findViewById<EditText>(R.id.lotNumberText)!!.setText("TRK100001")
        // TRK100001 already exists, so the dialog stays open and shows the server's message.
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Steps.waitFor { create.findViewById<TextView>(R.id.messageLabel)!!.text.isNotEmpty() }
        assertEquals("Lot/Tracking # is already exists.", create.findViewById<TextView>(R.id.messageLabel)!!.text.toString())
        create.findViewById<EditText>(R.id.lotNumberText)!!.setText("TRK900001")
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Steps.waitFor { !create.isShowing }
        val box = backend.Backend.row("boxes", "TrackingNumber", "TRK900001")!!
        // The new box gets ID 1006, status PND, terminal 1 and client email TBD.
        assertEquals(listOf("1006", "PND", "1", "TBD"), listOf(box["ID"], box["Status"], box["TerminalID"], box["ClientEmail"]))
        val camera = shadowOf(boxes).nextStartedActivityForResult.intent
        // Saving starts the camera for the new box's ID.
        assertEquals(1006, camera.getIntExtra("UnitID", 0))
        // Cancelling the camera leaves the box dialog showing.
        shadowOf(boxes).receiveResult(camera, Activity.RESULT_CANCELED, null)
        Steps.settle()
        // No question about keys or email for a new box: OK closes the dialog; the list shows all pending boxes.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(!dialog().isShowing)
        // The list now shows only pending boxes, and there is one.
        assertRows(boxes, "TRK900001")
    }

    @Test
    fun photosFromTheListThenTheClientIsEmailed() {
        val boxes = boxes(camera = true)
        // Tapping the first row's thumbnail goes straight to the camera.
        list(boxes).getChildAt(0).findViewById<View>(R.id.thumbnailImageView).performClick()
        photo(boxes)
        assertEquals(1, images("1002"))
        // The first box's thumbnailURL is set once the app has taken in the upload, and only then
        // does the email question come.
        Steps.waitFor { main.app.boxes[0].thumbnailURL != null }
        answerEmailYes()
        // Answering Yes records one email to the client's address for unit 1002.
        assertEquals(1, backend.Backend.table("unit_emails").count { it["UnitID"] == "1002" && it["Recipient"] == "client@example.com" })
    }

    /**
     * Counts the images rows of one unit, compared before and after uploads and deletes.
     */
    private fun images(unitID: String) = backend.Backend.table("images").count { it["UnitID"] == unitID }

    /** Answers Yes to VehicleDialog's "email the client?" and taps OK. */
    private fun answerEmailYes() {
        // isShown is true only once the radio button and all its parents are visible, so this
        // waits until the question appears.
        Steps.waitFor { ShadowDialog.getLatestDialog()?.findViewById<RadioButton>(R.id.emailYesButton)?.isShown == true }
        dialog().findViewById<RadioButton>(R.id.emailYesButton)!!.isChecked = true
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Steps.settle()
    }

    /** Taps the row at `index` of the dispatcher's list and opens the box screen. */
    private fun box(index: Int = 0, camera: Boolean = false): BoxActivity {
        val boxes = boxes(camera = camera)
        // getChildAt counts laid-out rows from the top, so index must point to a row on screen.
        list(boxes).getChildAt(index).performClick()
        return Steps.next(boxes, BoxActivity::class.java)
    }

    /** Waits until the box screen shows the box with this tracking #. */
    private fun shows(box: BoxActivity, tracking: String) = Steps.waitFor { text(box, R.id.trackingNumberLabel) == "Tracking #: $tracking" }

    @Test
    fun boxScreenStepsThroughTheListAndSetsTheDeliveryDate() {
        val box = box()
        shows(box, "TRK100002")
        // The first of the two rows opens as 1 of 2 with its description, status and destination
        // port.
        assertEquals(listOf("1 of 2", "Tires, 4 pcs", "New", "Cotonou"),
                listOf(R.id.mainTitleLabel, R.id.descriptionLabel, R.id.statusLabel, R.id.destinationPortLabel).map { text(box, it) })
        box.findViewById<View>(R.id.downButton).performClick()
        shows(box, "TRK100001")
        // Down moves to the second box, whose delivery date is 03/20/2025.
        assertEquals(listOf("2 of 2", "03/20/2025"), listOf(R.id.mainTitleLabel, R.id.deliveryDateLabel).map { text(box, it) })
        box.findViewById<View>(R.id.deliveryDateButton).performClick()
        Steps.settle()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2025, 3, 1); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        // Waits for the backend write before checking the label.
        Steps.waitFor { backend.Backend.row("boxes", "ID", 1001)!!["DeliveryDate"] == "04/01/2025" }
        Steps.settle()
        assertEquals("04/01/2025", text(box, R.id.deliveryDateLabel))
        box.findViewById<View>(R.id.upButton).performClick()
        shows(box, "TRK100002")
    }

    @Test
    fun boxScreenShowsOnlyTheBoxLastSteppedTo() {
        val box = box()
        shows(box, "TRK100002")
        // Down and back up before the server answers: box 1002, which has no photos, shows alone.
        synchronized(backend.Backend::class.java) {
            for (arrow in listOf(R.id.downButton, R.id.upButton)) {
                box.findViewById<View>(arrow).performClick()
                Steps.settle(200)
            }
        }
        shows(box, "TRK100002")
        Steps.settle()
        // The counter, the label and the empty photo strip all belong to box 1002; nothing from
        // the box stepped through shows.
        assertEquals(listOf<Any>("1 of 2", "Tracking #: TRK100002", 0), listOf(text(box, R.id.mainTitleLabel), text(box, R.id.trackingNumberLabel),
                box.findViewById<RecyclerView>(R.id.imageView).adapter!!.itemCount))
    }

    @Test
    fun boxScreenButtonsWaitForTheBox() {
        val boxes = boxes(camera = true)
        // Inside the lock the box has not loaded, so taps on these buttons start nothing. Once it
        // shows, email opens a dialog filled with the client's address.
        val box = synchronized(backend.Backend::class.java) {
            list(boxes).getChildAt(0).performClick()
            Steps.next(boxes, BoxActivity::class.java).also { box ->
                for (id in listOf(R.id.emailButton, R.id.helpDeskButton, R.id.deliveryDateButton, R.id.photoButton)) box.findViewById<View>(id).performClick()
                assertEquals(null, shadowOf(box).nextStartedActivity)
            }
        }
        shows(box, "TRK100002")
        box.findViewById<View>(R.id.emailButton).performClick()
        Steps.settle()
        assertEquals("client@example.com", dialog().findViewById<EditText>(R.id.emailText)!!.text.toString())
    }

    @Test
    fun boxScreenLeavesWhenTheNextPageCannotBeHad() {
        for (i in 1..200) backend.Backend.table("boxes").add(LinkedHashMap(backend.Backend.row("boxes", "ID", 1003)!!)
                .apply { put("ID", "${2000 + i}"); put("TrackingNumber", "TRK3${i}") })
        boxes("client")
        // BoxIndex 199 is the last row of the first 200-row page, so the down arrow must fetch the
        // next page; Keyword and Status describe the list the box came from.
        val box = Robolectric.buildActivity(BoxActivity::class.java, Intent(main, BoxActivity::class.java)
                .putExtra("Keyword", "").putExtra("Status", "ALL").putExtra("BoxIndex", 199)).setup().get()
        shows(box, main.app.boxes[199].trackingNumber)
        // The session has ended when the down arrow asks for the next page: the app logs out.
        backend.Backend.reload()
        Steps.noCrash {
            box.findViewById<View>(R.id.downButton).performClick()
            // A null app.user means the app has logged out.
            Steps.waitFor { main.app.user == null }
            Steps.settle()
        }
    }

    @Test
    fun boxScreenTakesShowsAndDeletesPhotos() {
        val box = box(1, camera = true)
        shows(box, "TRK100001")
        // Counted first because box 1001 may already have photos.
        val before = images("1001")
        box.findViewById<View>(R.id.photoButton).performClick()
        photo(box)
        answerEmailYes()
        assertEquals(1, backend.Backend.table("unit_emails").count { it["UnitID"] == "1001" })
        // measure(0, 0) passes specs of mode UNSPECIFIED and size 0, and layout then gives the
        // strip 1080 by 800.
        val strip = box.findViewById<RecyclerView>(R.id.imageView).apply { measure(0, 0); layout(0, 0, 1080, 800) }
        assertEquals(listOf(View.VISIBLE, before + 1), listOf(strip.visibility, strip.adapter!!.itemCount))
        strip.getChildAt(0).performClick()
        // Tapping the first photo opens ImagesActivity on the first of before + 1 photos.
        assertEquals("1 of ${before + 1}", text(Steps.next(box, ImagesActivity::class.java), R.id.mainTitleLabel))
        strip.getChildAt(0).findViewById<View>(R.id.deleteButton).performClick()
        Steps.settle()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The confirmed delete brings both the table and the strip back to the earlier count.
        Steps.waitFor { images("1001") == before && strip.adapter!!.itemCount == before }
    }

    @Test
    fun boxScreenEmailsAndOpensTheUnitTickets() {
        val box = box(1)
        shows(box, "TRK100001")
        box.findViewById<View>(R.id.emailButton).performClick()
        Steps.settle()
        assertEquals("client@example.com", dialog().findViewById<EditText>(R.id.emailText)!!.text.toString())
        // Overwrites the prefilled client address, and the email row records the new recipient.
        dialog().findViewById<EditText>(R.id.emailText)!!.setText("buyer@example.com")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Steps.settle()
        assertEquals(1, backend.Backend.table("unit_emails").count { it["UnitID"] == "1001" && it["Recipient"] == "buyer@example.com" })
        box.findViewById<View>(R.id.helpDeskButton).performClick()
        val tickets = Steps.next(box, HelpDeskUnitActivity::class.java).findViewById<RecyclerView>(R.id.ticketsView)
            .apply { measure(0, 0); layout(0, 0, 1080, 4000) }
        // The help desk screen lists the unit's tickets, and one of them must have this subject.
        assertTrue((0 until tickets.childCount).any { tickets.getChildAt(it).findViewById<TextView>(R.id.subjectLabel).text == "Crate damaged at the terminal" })
    }

    @Test
    fun boxScreenOpenedWithBoxIdShowsThatBoxOrClosesWhenThereIsNone() {
        Steps.loggedIn("staff", "staff123")
        // Opened with BoxID, the screen shows just that box, so the up arrow is hidden.
        var box = Robolectric.buildActivity(BoxActivity::class.java, Intent().putExtra("BoxID", 1005)).setup().get()
        shows(box, "TRK100005")
        assertEquals(View.GONE, box.findViewById<View>(R.id.upButton).visibility)
        assertEquals(listOf("CNTU4000033", "North Star Shipping", "BKG-24003"),
                listOf(R.id.containerNumberLabel, R.id.lineLabel, R.id.bookingNumberLabel).map { text(box, it) })
        // Counts the dialogs shown so far, so the wait below notices only a new one.
        val shown = ShadowDialog.getShownDialogs().size
        // No box has ID 4242, so the screen shows an error and finishes after OK.
        box = Robolectric.buildActivity(BoxActivity::class.java, Intent().putExtra("BoxID", 4242)).setup().get()
        Steps.waitFor { ShadowDialog.getShownDialogs().size > shown }
        assertEquals("CargoLoop system is not accessible.", dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Steps.waitFor { box.isFinishing }
    }

    @Test
    fun listClosesWhenTheSessionHasEnded() {
        val boxes = boxes()
        // After Backend.reload the next search meets an ended session, so the list finishes and
        // the user is cleared.
        backend.Backend.reload()
        boxes.findViewById<EditText>(R.id.searchText).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        Steps.waitFor { boxes.isFinishing }
        assertEquals(null, main.app.user)
    }
}
