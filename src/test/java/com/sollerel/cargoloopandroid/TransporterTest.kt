/*
 * Drives the transporter's vehicle screens end to end under Robolectric against the Backend
 * tables: log in, open the list, step through vehicles, take photos, and set keys and title. Each
 * test starts from openList, which sets the list field that rows, row and open read. Screen reads
 * go through waitFor or holder because the app's answers come on IO threads and RecyclerView lays
 * out on later frames. Several tests hold the Backend class lock so answers stay back while they
 * tap, which makes taps arrive before their data. photo runs CameraActivity by hand and feeds its
 * result back to the screen that asked.
 */
package com.sollerel.cargoloopandroid

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import adapters.VehicleImagesAdapter
import adapters.VehiclesAdapter
import backend.Backend
import device.AppTestRunner
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The transporter's vehicles (seed: vehicles 3 and 4 Dispatched, 5 delivered, with title and keys photos 3 and 4). */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen: Robolectric's default one holds no whole row
class TransporterTest {
    /**
     * Set by openList and by recreatedWhileAPageLoads; reading it before either throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var list: VehiclesActivity2
    /**
     * A getter, so each read looks the RecyclerView up again and follows list when list is
     * reassigned.
     */
    private val rows get() = list.findViewById<RecyclerView>(R.id.vehicleView)
    private fun row(i: Int) = holder(rows, i) as VehiclesAdapter.VehiclesItemHolder
    /**
     * The vehicle's row in the Backend vehicles table; tests change this map in place, e.g. to
     * give a vehicle to another transporter. A missing ID throws NullPointerException.
     */
    private fun vehicle(id: Int) = Backend.row("vehicles", "ID", id)!!
    /**
     * UnitID holds strings, so the id is formatted first; images(3) gives vehicle 3's photos.
     */
    private fun images(id: Int) = Backend.table("images").filter { it["UnitID"] == "$id" }

    /** Logs in as the transporter (on a device with a camera) and taps the Vehicles tile. */
    private fun openList(): VehiclesActivity2 {
        val main = Steps.loggedIn("transporter", "transporter123")
        // The camera feature is set before the Vehicles screen starts, so the screens opened from
        // here see a device with a camera.
        shadowOf(main.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        main.findViewById<View>(R.id.vehicleView).performClick()
        list = Steps.next(main, VehiclesActivity2::class.java)
        // Returns only once the first page is in the adapter, so row(i) has data to show.
        Steps.waitFor { rows.adapter!!.itemCount > 0 }
        return list
    }

    /** Taps row i of the list; returns VehicleActivity2 once its vehicle is shown. */
    private fun open(i: Int): VehicleActivity2 {
        row(i).itemView.performClick()
        // descriptionLabel reads only Description: until the vehicle's data has come, so any other
        // text means the screen has its vehicle.
        return Steps.next(list, VehicleActivity2::class.java).also { s -> Steps.waitFor { text(s, R.id.descriptionLabel) != "Description:" } }
    }

    private fun text(screen: Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()
    private fun imageCount(screen: Activity) = screen.findViewById<RecyclerView>(R.id.imageView).adapter!!.itemCount
    private fun image(screen: Activity, i: Int) = holder(screen.findViewById(R.id.imageView), i) as VehicleImagesAdapter.VehicleImagesItemHolder

    /** Row i of a list once laid out: layouts after the first run on a frame, so the clock is moved on. */
    private fun holder(list: RecyclerView, i: Int): RecyclerView.ViewHolder {
        // idle alone runs no frame; moving the clock 20 ms each round lets pending layouts run.
        // The loop ends once position i has a holder, or fails after waitFor's 10 s.
        Steps.waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); list.findViewHolderForAdapterPosition(i) != null }
        return list.findViewHolderForAdapterPosition(i)!!
    }

    /** Waits for the dialog with this message and taps its positive button. */
    private fun answer(message: String) {
        // A lambda, so each poll reads the latest dialog again; it is null until some dialog has
        // been shown.
        val dialog = { ShadowDialog.getLatestDialog() as AlertDialog? }
        // Matching the message keeps the tap off an earlier dialog that is still the latest one.
        Steps.waitFor { dialog()?.isShowing == true && dialog()!!.findViewById<TextView>(android.R.id.message)!!.text.toString() == message }
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs what the button posted, e.g. a save or a camera start, before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the CameraActivity that `from` started: picks one gallery picture, taps Complete, hands back the result. */
    private fun photo(from: Activity): Intent {
        // Drains every activity started for result and keeps the last CameraActivity request. The
        // sequence stops at the first null, and last throws NoSuchElementException if no camera
        // was started.
        val request = generateSequence { shadowOf(from).nextStartedActivityForResult?.intent }.last { it.component?.className == CameraActivity::class.java.name }
        val camera = Robolectric.buildActivity(CameraActivity::class.java, request).setup().get()
        camera.findViewById<Button>(R.id.galleryButton).performClick()
        val picker = shadowOf(camera).nextStartedActivityForResult.intent
        // nanoTime gives each picked Uri its own value, so several photos in one test register
        // separate streams.
        val uri = Uri.parse("content://media.test/picked/${System.nanoTime()}")
        // A 64 by 48 bitmap compressed to JPEG gives the content resolver real image bytes to
        // read.
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(camera.contentResolver).registerInputStream(uri, ByteArrayInputStream(jpeg.toByteArray()))
        shadowOf(camera).receiveResult(picker, Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri(null, uri) })
        // The camera uploads the picture itself; Complete is tapped only after one upload is
        // reported.
        Steps.waitFor { text(camera, R.id.uploadedCount) == "uploaded: 1" }
        camera.findViewById<Button>(R.id.completePhotoButton).performClick()
        // Robolectric does not deliver a finished activity's result on its own, so the camera's
        // result code and data are handed to the requester here.
        shadowOf(from).receiveResult(request, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
        // The request's extras, such as PickedType and ImageID, tell what the photo was asked for.
        return request
    }

    @Test
    fun listFiltersByStatusAndSearchAndTakesPhotosOfDispatchedVehicles() {
        openList()
        val spinner = list.findViewById<Spinner>(R.id.statusSpinner)
        assertEquals("All", spinner.selectedItem)
        // With All, the seed's three vehicles show in the order 3, 4, 5.
        assertEquals(listOf("Dispatched", "Dispatched", "Delivered"), (0..2).map { row(it).statusLabel.text.toString() })
        // Position 2 is Delivered, so only vehicle 5 (L10005) remains.
        spinner.setSelection(2)
        Steps.waitFor { rows.adapter!!.itemCount == 1 && row(0).lotNumberLabel.text == "L10005" }
        assertEquals("Delivered", spinner.selectedItem)
        // the thumbnail of a delivered vehicle opens nothing
        row(0).thumbnailImageView.performClick()
        // No started activity means the tap was ignored.
        assertNull(shadowOf(list).nextStartedActivity)
        spinner.setSelection(0)
        Steps.waitFor { rows.adapter!!.itemCount == 3 }
        // The search runs on the keyboard's search action; the lower-case text still finds L10004.
        list.findViewById<EditText>(R.id.searchText).apply { setText("l10004") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        Steps.waitFor { rows.adapter!!.itemCount == 1 && row(0).lotNumberLabel.text == "L10004" }
        row(0).thumbnailImageView.performClick()
        assertEquals("Image", photo(list).getStringExtra("PickedType"))
        Steps.waitFor { (list.application as CargoLoop).vehicles[0].thumbnailURL != null }
        // The listed vehicle's thumbnail takes the URL of the single image row just made for
        // vehicle 4.
        assertEquals(images(4).single()["ThumbnailURL"], (list.application as CargoLoop).vehicles[0].thumbnailURL)
    }

    @Test
    fun listLoadsTheNextPageAtItsEnd() {
        // IDs 100 to 299 add 200 vehicles, which with seed vehicles 3, 4 and 5 makes 203 for
        // transporter 3.
        for (id in 100..299) Backend.table("vehicles").add(mutableMapOf("ID" to "$id", "LotNumber" to "P$id", "Status" to "Dispatched", "TransporterID" to "3"))
        openList()
        // The first page holds 200 rows, which leaves 3 for the next page.
        assertEquals(200, rows.adapter!!.itemCount)
        rows.scrollToPosition(199)
        // Laying out the last row is what brings the next page.
        holder(rows, 199)
        Steps.waitFor { rows.adapter!!.itemCount == 203 }
        // 203 distinct IDs shows that the second page repeated no vehicle of the first.
        assertEquals(203, (list.application as CargoLoop).vehicles.map { it.id }.toSet().size)
        rows.scrollToPosition(202)
        assertEquals("P299", row(202).lotNumberLabel.text)
    }

    @Test
    fun aNewFilterWhileAPageLoadsShowsOnlyItsRows() {
        openList()
        val app = list.application as CargoLoop
        val spinner = list.findViewById<Spinner>(R.id.statusSpinner)
        // Delivered is picked and, before its rows come, All again.
        synchronized(Backend::class.java) {
            spinner.setSelection(2)
            // status leaves ALL once the Delivered pick is taken up, so the switch back comes
            // after that request has started.
            Steps.waitFor { app.status != "ALL" }
            spinner.setSelection(0)
            Steps.waitFor { app.status == "ALL" }
        }
        Steps.waitFor { rows.adapter!!.itemCount == 3 }
        Steps.settle()
        // Only the All rows remain; the late Delivered page neither replaced them nor joined them.
        assertEquals(listOf("L10003", "L10004", "L10005"), app.vehicles.map { it.lotNumber })
    }

    @Test
    fun recreatedWhileAPageLoads() {
        val main = Steps.loggedIn("transporter", "transporter123")
        main.findViewById<View>(R.id.vehicleView).performClick()
        // Built but not yet set up, so that setup and recreate both run under the lock.
        val screen = Robolectric.buildActivity(VehiclesActivity2::class.java, shadowOf(main).nextStartedActivity)
        Steps.noCrash {
            // e.g. the display settings change: the screen is made anew while its first page loads.
            synchronized(Backend::class.java) { screen.setup().recreate() }
            list = screen.get()
            // list now points to the new instance, which must still fill with 3 rows.
            Steps.waitFor { rows.adapter!!.itemCount == 3 }
            Steps.settle()
        }
    }

    @Test
    fun vehicleScreenShowsTheVehicleAndStepsUpAndDown() {
        openList()
        val screen = open(0)
        // The title counts the position among the list's loaded vehicles.
        assertEquals("1 of 3", text(screen, R.id.mainTitleLabel))
        assertEquals("Lot #: L10003", text(screen, R.id.lotNumberLabel))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.hazardousView).visibility)
        assertEquals("Pick up after 10 am", text(screen, R.id.dispatcherNotesLabel))
        assertEquals("Gate code 4411", text(screen, R.id.dispatcherNotesText))
        assertEquals("Dispatched", text(screen, R.id.statusLabel))
        assertEquals(R.id.keysNotInspectedButton, screen.findViewById<RadioGroup>(R.id.keysSegmented).checkedRadioButtonId)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.photoButton).visibility)
        for (lot in listOf("L10004", "L10005")) {
            // Each Down moves to the next vehicle in list order; the lot label is awaited because
            // the vehicle comes asynchronously.
            screen.findViewById<ImageButton>(R.id.downButton).performClick()
            Steps.waitFor { text(screen, R.id.lotNumberLabel) == "Lot #: $lot" }
        }
        // delivered: labels instead of choices, photos without delete buttons
        assertEquals("3 of 3", text(screen, R.id.mainTitleLabel))
        assertEquals("Delivered", text(screen, R.id.statusLabel))
        assertEquals("Keys Present", text(screen, R.id.keysLabel))
        assertEquals("Title Present", text(screen, R.id.titleLabel))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.keysSegmented).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.dispatcherNotesText).visibility)
        // Vehicle 5's seed has two photos, one of the title and one of the keys.
        assertEquals(2, imageCount(screen))
        assertEquals(View.GONE, image(screen, 0).deleteButton.visibility)
        screen.findViewById<ImageButton>(R.id.upButton).performClick()
        Steps.waitFor { text(screen, R.id.lotNumberLabel) == "Lot #: L10004" }
        assertEquals("2 of 3", text(screen, R.id.mainTitleLabel))
    }

    @Test
    fun dispatcherNotesAreSavedOnDoneBackUpAndDown() {
        openList()
        val screen = open(0)
        val notes = screen.findViewById<EditText>(R.id.dispatcherNotesText)
        // The trailing space is gone in the saved value On Done, so the notes are trimmed before
        // saving.
        notes.setText("On Done ")
        notes.onEditorAction(EditorInfo.IME_ACTION_DONE)
        Steps.waitFor { vehicle(3)["DispatcherNotesNew"] == "On Done" }
        notes.setText("On down")
        // Down saves the edited notes to the vehicle being left (3) before L10004 shows; Up and
        // Back below save the same way.
        screen.findViewById<ImageButton>(R.id.downButton).performClick()
        Steps.waitFor { vehicle(3)["DispatcherNotesNew"] == "On down" && text(screen, R.id.lotNumberLabel) == "Lot #: L10004" }
        notes.setText("On up")
        screen.findViewById<ImageButton>(R.id.upButton).performClick()
        Steps.waitFor { vehicle(4)["DispatcherNotesNew"] == "On up" && text(screen, R.id.lotNumberLabel) == "Lot #: L10003" }
        notes.setText("On back")
        screen.findViewById<ImageButton>(R.id.backButton).performClick()
        Steps.waitFor { vehicle(3)["DispatcherNotesNew"] == "On back" }
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    @Test
    fun tapsBeforeTheVehicleHasComeSaveNoNotes() {
        openList()
        val screen = open(0)
        // Down twice quickly: the second tap comes while the blanked notes wait for L10004.
        synchronized(Backend::class.java) {
            // Under the lock no vehicle arrives, so the second Down comes while the blanked notes
            // wait for L10004.
            repeat(2) { screen.findViewById<ImageButton>(R.id.downButton).performClick(); Steps.settle(100) }
        }
        Steps.waitFor { text(screen, R.id.lotNumberLabel) == "Lot #: L10005" }
        Steps.settle()
        assertEquals(listOf("3 of 3", "Lot #: L10005"), listOf(text(screen, R.id.mainTitleLabel), text(screen, R.id.lotNumberLabel)))
        // Vehicle 3 keeps its seed notes, so the blank notes shown before a vehicle came were not
        // saved.
        assertEquals("Gate code 4411", vehicle(3)["DispatcherNotesNew"])
        // Back before the first vehicle has come closes the screen.
        row(1).itemView.performClick()
        val early = synchronized(Backend::class.java) {
            // Back is tapped before vehicle 4 comes, because the lock holds its answer.
            Steps.next(list, VehicleActivity2::class.java).apply { findViewById<ImageButton>(R.id.backButton).performClick(); Steps.settle(100) }
        }
        Steps.settle()
        assertTrue(early.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(early).resultCode)
    }

    @Test
    fun aFailedNextPageClosesTheVehicleScreen() {
        openList()
        val screen = open(1)
        // As if only the first 2 of the 3 rows had come; the third then goes to another transporter.
        (list.application as CargoLoop).vehicles.removeAt(2)
        vehicle(5)["TransporterID"] = "9"
        Steps.noCrash {
            screen.findViewById<ImageButton>(R.id.downButton).performClick()
            answer(screen.getString(R.string.message_not_accessible))
            Steps.settle()
        }
        assertTrue(screen.isFinishing)
        // After the message is confirmed, the screen closes with RESULT_CANCELED rather than
        // RESULT_OK.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
    }

    @Test
    fun closingWhileTheVehicleLoads() {
        openList()
        row(0).itemView.performClick()
        val screen = Robolectric.buildActivity(VehicleActivity2::class.java, shadowOf(list).nextStartedActivity)
        Steps.noCrash {
            // Back at once; meanwhile the vehicle goes to another transporter.
            synchronized(Backend::class.java) {
                // Back is tapped before the vehicle comes, and the activity is destroyed before
                // the held answer is let through.
                screen.setup().get().findViewById<ImageButton>(R.id.backButton).performClick()
                Steps.settle(100)
                screen.pause().stop().destroy()
                // With the owner changed, the held load comes back refused, to a screen that no
                // longer exists.
                vehicle(3)["TransporterID"] = "9"
            }
            Steps.settle()
        }
    }

    @Test
    fun keysAndTitlePresentNeedAPhotoFirstAndAFailedSaveIsUndone() {
        openList()
        val screen = open(0)
        // Each triple holds the choice button, the PickedType the photo is asked with, and the
        // vehicles column that is saved.
        for ((button, type, column) in listOf(Triple(R.id.keysPresentButton, "Keys", "KeysByTransporter"), Triple(R.id.titlePresentButton, "Title", "TitleByTransporter"))) {
            screen.findViewById<RadioButton>(button).performClick()
            // Present asks for a photo first; the column is saved only after the camera returns.
            answer("Make a picture of ${type.lowercase()}.")
            assertEquals(type, photo(screen).getStringExtra("PickedType"))
            Steps.waitFor { vehicle(3)[column] == "$type Present" && imageCount(screen) == images(3).size }
            // The new image row is typed by the type's first letter, K or T.
            assertEquals(type.take(1), images(3).last()["ImageType3"])
        }
        assertEquals(R.id.titlePresentButton, screen.findViewById<RadioGroup>(R.id.titleSegmented).checkedRadioButtonId)
        // replacing the keys photo: the same image row gets a new picture
        val keys = images(3).single { it["ImageType3"] == "K" }.toMap()
        image(screen, images(3).indexOfFirst { it["ImageType3"] == "K" }).deleteButton.performClick()
        answer("Do you want to change the picture of keys?")
        val change = photo(screen)
        // The change request carries ChangeKeys and the ID of the existing keys image.
        assertEquals("ChangeKeys" to keys["ID"]!!.toInt(), change.getStringExtra("PickedType") to change.getIntExtra("ImageID", 0))
        Steps.waitFor { imageCount(screen) == 2 }
        val changed = images(3).single { it["ImageType3"] == "K" }
        // Two rows and the same ID with a new URL: the row was updated, not added.
        assertTrue(images(3).size == 2 && changed["ID"] == keys["ID"] && changed["URL"] != keys["URL"])
        // the vehicle goes to another transporter: the save is refused and the choice goes back
        vehicle(3)["TransporterID"] = "9"
        screen.findViewById<RadioButton>(R.id.keysMissingButton).performClick()
        answer(screen.getString(R.string.message_not_accessible))
        // After the refusal the keys choice returns to Present and the column still reads Keys
        // Present.
        assertEquals(R.id.keysPresentButton, screen.findViewById<RadioGroup>(R.id.keysSegmented).checkedRadioButtonId)
        assertEquals("Keys Present", vehicle(3)["KeysByTransporter"])
    }

    @Test
    fun photosAreAddedViewedAndDeleted() {
        openList()
        val screen = open(1)
        screen.findViewById<Button>(R.id.photoButton).performClick()
        assertEquals("Image", photo(screen).getStringExtra("PickedType"))
        Steps.waitFor { imageCount(screen) == 1 }
        image(screen, 0).itemView.performClick()
        // The image tap starts ImagesActivity with the vehicle's image URLs in the Images extra.
        val viewer = shadowOf(screen).nextStartedActivity
        assertEquals(ImagesActivity::class.java.name, viewer.component!!.className)
        assertEquals(images(4).map { it["URL"] }, viewer.getStringArrayListExtra("Images"))
        image(screen, 0).deleteButton.performClick()
        answer("Do you want to delete the picture?")
        // Both the table and the screen's list must drop the image.
        Steps.waitFor { images(4).isEmpty() && imageCount(screen) == 0 }
    }
}
