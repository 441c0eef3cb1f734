/*
 * Tests the shipments list and the single shipment screen against the Backend tables. These cover
 * filters and their stored preferences, paging, answers that arrive out of order, ended sessions,
 * document and photo uploads through CameraActivity, photo deletion, email, and role-based
 * buttons. list logs in, taps the Shipments tile and returns the list once its first page has
 * arrived. open taps a row and waits for that shipment's details. load rewrites ContainerID on the
 * vehicle and box seed rows, choosing which units a shipment holds before the screens read them.
 * upload drives a CameraActivity through one gallery pick and Complete, then hands its result back
 * by hand to the activity that started it. Some tests hold the lock on Backend::class.java while
 * they tap, so that several requests are already made before any is answered.
 */
package com.sollerel.cargoloopandroid

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import device.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream

@RunWith(AppTestRunner::class)
class ShipmentsTest {
    /**
     * The cast gives access to the shipment list state the screens share through the application:
     * shipments, shipmentsTotal, shipmentsStatus, cookie and user.
     */
    private val app get() = RuntimeEnvironment.getApplication() as CargoLoop

    /** Staff (or another user) taps the Shipments tile; returns the list once its first page is in. */
    private fun list(user: String = "staff", password: String = "staff123"): ShipmentsActivity {
        val main = Steps.loggedIn(user, password)
        // Every test that reaches CameraActivity either comes through here or sets the same camera
        // feature itself.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        main.findViewById<View>(R.id.shipmentView).performClick()
        // A shipmentsTotal above 0 is taken as the sign that the first page has loaded.
        return Steps.next(main, ShipmentsActivity::class.java).also { Steps.waitFor { app.shipmentsTotal > 0 } }
    }

    private fun holder(a: Activity, id: Int, i: Int): RecyclerView.ViewHolder {
        val view = a.findViewById<RecyclerView>(id)
        // The exact 1080 by 6000 size is tall enough for many rows to be bound at once. Rows that
        // are not laid out have no holder, and the !! below then throws.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 6000)
        return view.findViewHolderForAdapterPosition(i)!!
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** Taps row i of the list; returns ShipmentActivity once the shipment is shown. */
    private fun open(list: ShipmentsActivity, i: Int): ShipmentActivity {
        holder(list, R.id.shipmentView, i).itemView.performClick()
        // "Booking #: " is 11 characters, so a length above 11 means a booking number has been
        // filled in after the prefix.
        return Steps.next(list, ShipmentActivity::class.java).also { s -> Steps.waitFor { text(s, R.id.bookingNumberLabel).length > 11 } }
    }

    /** Loads exactly these vehicles/boxes into the shipment (seed rows). */
    private fun load(shipmentID: Int, vararg unitIDs: Int) {
        for (row in Backend.table("vehicles") + Backend.table("boxes"))
            // Listed units get this shipment's ID. Any other unit still in this shipment has its
            // ContainerID cleared, and units in other shipments are left alone. For example,
            // load(2, 1) puts unit 1 in shipment 2 and takes every other unit out of shipment 2.
            // Vehicle and box IDs are checked against the same list.
            if (row["ID"]!!.toInt() in unitIDs.toList()) row["ContainerID"] = "$shipmentID" else if (row["ContainerID"] == "$shipmentID") row["ContainerID"] = ""
    }

    /** The CameraActivity `from` started: one picture from the gallery, then Complete; its result goes back to `from`. */
    private fun upload(from: Activity): CameraActivity {
        val camera = Steps.next(from, CameraActivity::class.java)
        // nanoTime makes each call's URI unique, so a second upload in the same test does not
        // reuse a registered stream.
        val uri = Uri.parse("content://media/external/images/media/${System.nanoTime()}")
        shadowOf(camera.contentResolver).registerInputStream(uri, ByteArrayInputStream("picture".toByteArray()))
        camera.findViewById<View>(R.id.galleryButton).performClick()
        // The gallery pick is answered with the registered URI, as if it had been chosen in the
        // picker.
        shadowOf(camera).receiveResult(shadowOf(camera).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        Steps.waitFor { camera.pickedIDs.size == 1 }
        camera.findViewById<View>(R.id.completePhotoButton).performClick()
        // Results are handed to `from` explicitly. camera.intent is passed so `from` matches the
        // result to the request that started the camera.
        shadowOf(from).receiveResult(camera.intent, Activity.RESULT_OK, shadowOf(camera).resultIntent)
        return camera
    }

    /**
     * The booking numbers come in the order the app holds the shipments.
     */
    private fun bookings() = app.shipments.map { it.bookingNumber }

    @Test
    fun listFiltersAndReopensOnAutoLogin() {
        // Vehicle 1 goes into shipment 3, which has booking BKG-24003, so a search by its VIN
        // should leave only that row.
        load(3, 1)
        val vin = Backend.row("vehicles", "ID", "1")!!["VIN"]!!
        val list = list()
        // Staff defaults: own terminal (New Jersey), status Booked.
        assertEquals(listOf("BKG-24001", "BKG-24002"), bookings())
        assertEquals("BKG-24002", (holder(list, R.id.shipmentView, 1) as adapters.ShipmentsAdapter.ShipmentsItemHolder).bookingNumberLabel.text.toString())
        // Position 0 of the status spinner shows every status, which adds BKG-24003. That choice
        // is stored as "ALL".
        list.findViewById<Spinner>(R.id.statusSpinner).setSelection(0)
        Steps.waitFor { bookings() == listOf("BKG-24001", "BKG-24002", "BKG-24003") }
        // The search finds a container by the VIN of a unit inside.
        list.findViewById<EditText>(R.id.searchText).setText(vin)
        list.findViewById<EditText>(R.id.searchText).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        Steps.waitFor { bookings() == listOf("BKG-24003") }
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // Each filter is stored, along with the screen itself, under its own preference key. The
        // terminal ID is 1.
        assertEquals(listOf("ShipmentsActivity", "ALL", vin, 1),
            listOf(prefs.getString("LastOpenedView", ""), prefs.getString("ShipmentListStatus", ""), prefs.getString("ShipmentListVIN", ""), prefs.getInt("ShipmentListTerminalID", 0)))
        // The list is closed so that the next start has to reopen it from the stored preferences.
        list.finish()

        // The next start logs in with the stored credentials and reopens the list with its filter.
        val main = Steps.start()
        Steps.waitFor { shadowOf(main).peekNextStartedActivity() != null }
        val again = Steps.next(main, ShipmentsActivity::class.java)
        Steps.waitFor { bookings() == listOf("BKG-24003") }
        assertEquals(listOf(vin, "ALL"), listOf(text(again, R.id.searchText), app.shipmentsStatus))
    }

    @Test
    fun listLoadsTheNextPageAtItsEnd() {
        // 200 extra rows join the two seed rows with the same terminal and status, for a total of
        // 202. Only 200 fit in the first page.
        repeat(200) { Backend.table("shipments").add(mutableMapOf("ID" to "${100 + it}", "BookingNumber" to "BKG-P$it", "TerminalID" to "1", "Status" to "BKD")) }
        val list = list()
        assertEquals(200 to 202, app.shipments.size to app.shipmentsTotal)
        val inserted = mutableListOf<Pair<Int, Int>>()
        // The observer records each insertion, showing whether the next page is added after the
        // current rows or replaces them.
        list.findViewById<RecyclerView>(R.id.shipmentView).adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { inserted += positionStart to itemCount }
        })
        list.findViewById<RecyclerView>(R.id.shipmentView).scrollToPosition(199)
        // Laying out around row 199, the last loaded one, is what asks for the next page.
        holder(list, R.id.shipmentView, 199)
        Steps.waitFor { app.shipments.size == 202 }
        assertEquals("BKG-P199", bookings().last())
        // One insertion of the 2 remaining rows at position 200 means the page was appended to the
        // end.
        assertEquals(listOf(200 to 2), inserted)
    }

    @Test
    fun aSecondSearchBeforeTheFirstIsAnsweredShowsOnlyItsRows() {
        val list = list()
        // Both searches are typed while the Backend lock is held, so neither can be answered
        // before both are sent. The list must end up with only the later search's rows, even if
        // the earlier answer arrives last.
        synchronized(Backend::class.java) {
            for (search in listOf("BKG-24001", "BKG-24002")) {
                list.findViewById<EditText>(R.id.searchText).apply { setText(search); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
                Steps.settle(200)
            }
        }
        Steps.settle()
        assertEquals(listOf("BKG-24002"), bookings())
    }

    @Test
    fun listClosedWhileLoading() {
        Steps.loggedIn("staff", "staff123")
        Steps.closedWhileLoading(ShipmentsActivity::class.java)
    }

    @Test
    fun shipmentLeavesWhenTheNextPageCannotBeHad() {
        repeat(200) { Backend.table("shipments").add(mutableMapOf("ID" to "${100 + it}", "BookingNumber" to "BKG-P$it", "TerminalID" to "1", "Status" to "BKD")) }
        list()
        // The shipment screen is opened right at index 199, the last row of the 200 loaded, so its
        // down arrow needs the next page.
        val s = Robolectric.buildActivity(ShipmentActivity::class.java, Intent(app, ShipmentActivity::class.java)
            .putExtra("ShipmentIndex", 199).putExtra("Status", "BKD").putExtra("TerminalID", 1)).setup().get()
        Steps.waitFor { text(s, R.id.bookingNumberLabel) == "Booking #: ${app.shipments[199].bookingNumber}" }
        // The session has ended when the down arrow asks for the next page: the app logs out.
        app.cookie = "ASP.NET_SessionId=ended"
        Steps.noCrash {
            s.findViewById<View>(R.id.downButton).performClick()
            Steps.waitFor { app.user == null }
            Steps.settle()
        }
    }

    @Test
    fun shipmentShowsOnlyTheOneLastSteppedTo() {
        load(1, 1001)
        // Shipment 1 gets box 1001 and shipment 2 gets vehicle 1, so each shipment has one unit of
        // its own.
        load(2, 1)
        val s = open(list(), 0)
        Steps.waitFor { s.findViewById<RecyclerView>(R.id.unitView).adapter!!.itemCount == 1 }
        // Down and back up before the server answers: shipment 1 shows with its one unit.
        synchronized(Backend::class.java) {
            for (arrow in listOf(R.id.downButton, R.id.upButton)) {
                s.findViewById<View>(arrow).performClick()
                Steps.settle(200)
            }
        }
        Steps.waitFor { text(s, R.id.bookingNumberLabel) == "Booking #: BKG-24001" }
        Steps.settle()
        // listOf<Any> lets the label text and the item count be compared as one list.
        assertEquals(listOf<Any>("Booking #: BKG-24001", 1), listOf(text(s, R.id.bookingNumberLabel), s.findViewById<RecyclerView>(R.id.unitView).adapter!!.itemCount))
    }

    @Test
    fun shipmentButtonsWaitForTheShipment() {
        Steps.loggedIn("staff", "staff123")
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        // Built while the lock is held, the screen has only a ShipmentID and no loaded shipment.
        // Taps on its three buttons must start nothing until it loads.
        val s = synchronized(Backend::class.java) {
            Robolectric.buildActivity(ShipmentActivity::class.java, Intent(app, ShipmentActivity::class.java).putExtra("ShipmentID", 1)).setup().get().also { s ->
                for (id in listOf(R.id.emailButton, R.id.helpDeskButton, R.id.loadingListButton)) s.findViewById<View>(id).performClick()
                assertNull(shadowOf(s).nextStartedActivity)
            }
        }
        Steps.waitFor { text(s, R.id.bookingNumberLabel) == "Booking #: BKG-24001" }
        s.findViewById<View>(R.id.loadingListButton).performClick()
        assertEquals(CameraActivity::class.java.name, shadowOf(s).nextStartedActivity.component!!.className)
    }

    @Test
    fun shipmentClosedWhileSendingStillSends() {
        Steps.loggedIn("staff", "staff123")
        // The controller is kept so the activity can be stopped and destroyed later in this test.
        val controller = Robolectric.buildActivity(ShipmentActivity::class.java, Intent(app, ShipmentActivity::class.java).putExtra("ShipmentID", 1)).setup()
        Steps.waitFor { text(controller.get(), R.id.bookingNumberLabel) == "Booking #: BKG-24001" }
        controller.get().findViewById<View>(R.id.emailButton).performClick()
        Steps.settle(100)
        Steps.noCrash {
            // The email is confirmed and the activity destroyed before the request can be
            // answered. The send must still reach the shipment_emails table.
            synchronized(Backend::class.java) {
                (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                Steps.settle(200)
                controller.pause().stop().destroy()
            }
            Steps.waitFor { Backend.table("shipment_emails").isNotEmpty() }
            Steps.settle()
        }
    }

    @Test
    fun shipmentShowsItsFieldsAndStepsThroughTheList() {
        val s = open(list(), 0)
        // "1 of 2" is the row's place among the two shipments in the list.
        assertEquals(listOf("1 of 2", "Booking #: BKG-24001", "Container #: CNTU4000011", "SL-77001", "New Jersey", "Rotterdam", "06/03/2024", "06/21/2024", "Blue Harbor Line"),
            listOf(R.id.mainTitleLabel, R.id.bookingNumberLabel, R.id.containerNumberLabel, R.id.sealNumberLabel, R.id.terminalLabel, R.id.destinationPortLabel,
                R.id.departureDateLabel, R.id.arrivalDateLabel, R.id.lineLabel).map { text(s, it) })
        s.findViewById<View>(R.id.downButton).performClick()
        Steps.waitFor { text(s, R.id.bookingNumberLabel) == "Booking #: BKG-24002" }
        assertEquals("2 of 2", text(s, R.id.mainTitleLabel))
        s.findViewById<View>(R.id.upButton).performClick()
        Steps.waitFor { text(s, R.id.bookingNumberLabel) == "Booking #: BKG-24001" }

        // Opened from a help desk ticket: the shipment alone, without arrows.
        val one = Robolectric.buildActivity(ShipmentActivity::class.java, Intent(app, ShipmentActivity::class.java).putExtra("ShipmentID", 4)).setup().get()
        Steps.waitFor { text(one, R.id.bookingNumberLabel) == "Booking #: BKG-24004" }
        assertEquals(listOf("Georgia", View.GONE, View.GONE), listOf(text(one, R.id.terminalLabel), one.findViewById<View>(R.id.upButton).visibility, one.findViewById<View>(R.id.downButton).visibility))
    }

    @Test
    fun documentsUploadThroughTheCameraAndOpenTheirUrl() {
        val s = open(list(), 1)
        // Each document button starts the camera. After one upload its label shows the stored file
        // name.
        for ((button, label, file) in listOf(Triple(R.id.loadingListButton, R.id.loadingListLabel, "Loading-List-2.jpg"),
                Triple(R.id.billLadingsButton, R.id.billLadingsLabel, "BL-from-Shipping-Line-2.jpg"), Triple(R.id.validatedTitlesButton, R.id.validatedTitlesLabel, "Validated-Titles-2.jpg"))) {
            s.findViewById<View>(button).performClick()
            upload(s)
            Steps.waitFor { text(s, label) == file }
        }
        // The URL is read from the documents row, and tapping the label must open exactly that
        // URL.
        val url = Backend.row("documents", "File", "Validated-Titles-2.jpg")!!["URL"]!!
        Steps.installBrowser()
        s.findViewById<View>(R.id.validatedTitlesLabel).performClick()
        assertEquals(url, shadowOf(s).nextStartedActivity.dataString)
    }

    @Test
    fun containerPhotosAreAddedViewedAndDeleted() {
        load(2, 1)
        // An image of unit 1, which is now in shipment 2, makes one photo show before anything is
        // added.
        Backend.table("images").add(mutableMapOf("ID" to "900", "UnitID" to "1", "URL" to "https://www.freight-service.example:44381/files/l.jpg", "ThumbnailURL" to "", "ImageType2" to "L", "ImageType3" to ""))
        val s = open(list(), 1)
        val images = s.findViewById<RecyclerView>(R.id.imageView)
        Steps.waitFor { images.adapter!!.itemCount == 1 }
        // Staff has the new photo interface: the photo button asks which photos, "General" opens the container camera.
        s.findViewById<View>(R.id.photoButton).performClick()
        Steps.settle(100)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        val camera = upload(s)
        // The camera is opened for the container itself, not for a unit.
        assertEquals(listOf("Shipment", "Image"), listOf(camera.unitType, camera.pickedType))
        Steps.waitFor { images.adapter!!.itemCount == 2 }
        // The new photo's row in shipment_images. Its URL is checked against the first photo
        // opened.
        val photo = Backend.row("shipment_images", "ShipmentID", "2")!!

        holder(s, R.id.imageView, 0).itemView.performClick()
        assertEquals(photo["URL"], shadowOf(s).nextStartedActivity.getStringArrayListExtra("Images")!![0])
        // The container's photo goes through SShipmentImage, the unit's loading photo through SVehicleImage.
        for (n in 1 downTo 0) {
            (holder(s, R.id.imageView, 0) as adapters.ShipmentImagesAdapter.ShipmentImagesItemHolder).deleteButton.performClick()
            Steps.settle(100)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            Steps.waitFor { images.adapter!!.itemCount == n }
        }
        assertNull(Backend.row("shipment_images", "ID", photo["ID"]))
        assertNull(Backend.row("images", "ID", "900"))
    }

    @Test
    fun withoutTheNewPhotoInterfaceThePhotoButtonOpensTheContainerCamera() {
        // The flag is changed on the staff row before login so that the logged-in user has it
        // turned off.
        Backend.row("users", "UserName", "staff")!!["UseNewPhotoInterface"] = "false"
        val s = open(list(), 0)
        s.findViewById<View>(R.id.photoButton).performClick()
        val camera = shadowOf(s).nextStartedActivity
        assertEquals(listOf(CameraActivity::class.java.name, "Shipment", "Image"), listOf(camera.component!!.className, camera.getStringExtra("UnitType"), camera.getStringExtra("PickedType")))
    }

    @Test
    fun aCodeEnteredBeforeTheShipmentHasLoadedIsIgnored() {
        load(2, 1)
        Steps.loggedIn("staff", "staff123")
        val photo = synchronized(Backend::class.java) {
            Robolectric.buildActivity(ShipmentPhotoActivity::class.java, Intent(app, ShipmentPhotoActivity::class.java).putExtra("ShipmentID", 2)).setup().get().also {
                // This search is sent while the shipment cannot yet load because the Backend lock
                // is held, so the code must be ignored.
                it.findViewById<EditText>(R.id.searchText).apply { setText(Backend.row("vehicles", "ID", "1")!!["VIN"]); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
            }
        }
        // Once it has loaded, the same code opens the unit's camera.
        Steps.waitFor { photo.findViewById<RecyclerView>(R.id.unitView).adapter!!.itemCount == 1 }
        // The search text is still the VIN typed above, so this sends the same code again.
        photo.findViewById<EditText>(R.id.searchText).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals(CameraActivity::class.java.name, shadowOf(photo).nextStartedActivity.component!!.className)
    }

    @Test
    fun individualLoadingPhotosCheckTheUnitsAndComplete() {
        load(2, 1, 1001)
        // Shipment 2 gets vehicle 1 and box 1001, and shipment 3 gets vehicle 2. Box 1001 already
        // has an image of the kind the last check expects for vehicle 1, so Complete starts
        // hidden.
        load(3, 2)
        Backend.table("images").add(mutableMapOf("ID" to "900", "UnitID" to "1001", "URL" to "https://www.freight-service.example:44381/files/l.jpg", "ThumbnailURL" to "", "ImageType2" to "L", "ImageType3" to ""))
        val s = open(list(), 1)
        s.findViewById<View>(R.id.photoButton).performClick()
        Steps.settle(100)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        val photo = Steps.next(s, ShipmentPhotoActivity::class.java)
        Steps.waitFor { photo.findViewById<RecyclerView>(R.id.unitView).adapter!!.itemCount == 2 }
        assertEquals(View.GONE, photo.findViewById<View>(R.id.completeButton).visibility)

        val search = photo.findViewById<EditText>(R.id.searchText)
        // An unknown code gives the not-found banner. The VIN of vehicle 2, which belongs to
        // another shipment, gives the other banner followed by that vehicle's description.
        for ((code, banner) in listOf("NO-SUCH-VIN" to "Unit is not found",
                Backend.row("vehicles", "ID", "2")!!["VIN"] to "Unit does not belong to the current Container\n" + Backend.row("vehicles", "ID", "2")!!["Description"])) {
            search.setText(code)
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
            Steps.waitFor { text(photo, R.id.checkForUnitLabel).startsWith(banner) }
            assertEquals(View.VISIBLE, photo.findViewById<View>(R.id.checkForUnitView).visibility)
        }
        // A VIN of a unit inside opens the camera for its loading photo; with it every unit has one.
        search.setText(Backend.row("vehicles", "ID", "1")!!["VIN"])
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val camera = upload(photo)
        assertEquals("Vehicle" to 1, camera.unitType to camera.intent.getIntExtra("UnitID", 0))
        // Complete appears once vehicle 1 also has its photo.
        Steps.waitFor { photo.findViewById<View>(R.id.completeButton).visibility == View.VISIBLE }
        assertEquals("1" to "L", Backend.table("images").last().let { it["UnitID"] to it["ImageType2"] })
    }

    @Test
    fun emailGoesToTheRecipient() {
        val s = open(list(), 0)
        // An address the server cannot send to is reported.
        s.findViewById<View>(R.id.emailButton).performClick()
        Steps.settle(100)
        (ShadowDialog.getLatestDialog() as AlertDialog).apply { findViewById<EditText>(R.id.emailText)!!.setText("carla.client.example.com"); getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
        Steps.waitFor { (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)?.text.toString() == "Unable to send email." }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        s.findViewById<View>(R.id.emailButton).performClick()
        Steps.settle(100)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The rejected text is not kept. The field offers the valid address that is then sent to.
        assertEquals("carla.client@example.com", dialog.findViewById<EditText>(R.id.emailText)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Steps.waitFor { Backend.table("shipment_emails").isNotEmpty() }
        assertEquals(mapOf("ShipmentID" to "1", "Recipient" to "carla.client@example.com"), Backend.table("shipment_emails")[0])
    }

    @Test
    fun thumbnailPhotoRefreshesTheRowAndOffersTheClientEmail() {
        // Shipment 1's images are removed so its row starts without a thumbnail.
        Backend.table("shipment_images").removeIf { it["ShipmentID"] == "1" }
        val list = list()
        assertNull(app.shipments[0].thumbnailURL)
        (holder(list, R.id.shipmentView, 0) as adapters.ShipmentsAdapter.ShipmentsItemHolder).thumbnailImageView.performClick()
        val camera = upload(list)
        // The shipment's notes are passed to the camera as the Notes extra.
        assertEquals("Load the sedans first, block and brace every unit.", camera.intent.getStringExtra("Notes"))
        // Both must happen: the email question dialog appears and the row's thumbnail is
        // refreshed.
        Steps.waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.emailYesButton) != null && app.shipments[0].thumbnailURL != null }
        assertEquals(Backend.row("shipment_images", "ShipmentID", "1")!!["ThumbnailURL"], app.shipments[0].thumbnailURL)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<RadioButton>(R.id.emailYesButton)!!.isChecked = true
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Steps.waitFor { Backend.table("shipment_emails").isNotEmpty() }
        assertEquals("carla.client@example.com", Backend.table("shipment_emails")[0]["Recipient"])
    }

    @Test
    fun unitRowsAndHelpDeskOpenTheirScreens() {
        // Shipment 1 holds vehicle 1 and box 1001, which appear as unit rows 0 and 1.
        load(1, 1, 1001)
        val s = open(list(), 0)
        Steps.waitFor { s.findViewById<RecyclerView>(R.id.unitView).adapter!!.itemCount == 2 }
        holder(s, R.id.unitView, 0).itemView.performClick()
        assertEquals(1, shadowOf(s).nextStartedActivity.also { assertEquals(VehicleActivity::class.java.name, it.component!!.className) }.getIntExtra("VehicleID", 0))
        holder(s, R.id.unitView, 1).itemView.performClick()
        assertEquals(1001, shadowOf(s).nextStartedActivity.also { assertEquals(BoxActivity::class.java.name, it.component!!.className) }.getIntExtra("BoxID", 0))
        s.findViewById<View>(R.id.helpDeskButton).performClick()
        val help = shadowOf(s).nextStartedActivity
        // The help desk screen receives the shipment's ID together with its booking and container
        // numbers.
        assertEquals(listOf<Any?>(HelpDeskUnitActivity::class.java.name, 1, "C", "BKG-24001", "CNTU4000011"),
            listOf(help.component!!.className, help.getIntExtra("UnitID", 0), help.getStringExtra("UnitType"), help.getStringExtra("UnitCol1"), help.getStringExtra("UnitCol2")))
    }

    @Test
    fun clientSeesEveryShipmentWithoutUploadButtons() {
        val list = list("client", "client123")
        // A client sees 5 shipments, while staff see 2 under their default filters.
        assertEquals(5, app.shipmentsTotal)
        val s = open(list, 0)
        for (id in listOf(R.id.loadingListButton, R.id.billLadingsButton, R.id.validatedTitlesButton, R.id.photoButton))
            assertEquals(View.GONE, s.findViewById<View>(id).visibility)
    }

    @Test
    fun anEndedSessionClosesTheList() {
        val list = list()
        app.cookie = "ASP.NET_SessionId=ended"
        // With the replaced cookie, the next search is answered as logged out. The list then
        // closes and the user is cleared.
        list.findViewById<EditText>(R.id.searchText).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        Steps.waitFor { list.isFinishing }
        assertNull(app.user)
    }
}
