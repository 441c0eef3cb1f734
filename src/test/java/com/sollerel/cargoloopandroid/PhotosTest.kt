/*
 * Exercises the photo flow under Robolectric. CameraActivity takes gallery picks, uploads them to
 * the in-process Backend and counts them; CameraGalleryActivity deletes uploads; ImagesActivity
 * pages through pictures and e-mails them. A pick is simulated by serving generated JPEGs from the
 * shadow content resolver and delivering a picker result that carries their URIs. Failed uploads
 * remain as .img files in filesDir, which the tests count as the queue. Network trouble comes from
 * a socket that accepts connections and never answers, or from Steps.standInStopped. Results
 * between activities are handed over by hand, parcelled as they would be on a device.
 */
package com.sollerel.cargoloopandroid

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Parcel
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import device.AppTestRunner
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork

@RunWith(AppTestRunner::class)
class PhotosTest {
    /**
     * Set by each test's login, before any helper builds intents from it or counts queued files in
     * its directory.
     */
    private lateinit var main: MainActivity
    /**
     * Keeps counting across pick calls so every URI in a test is distinct: two picks of 2 give
     * picked/1 and picked/2, then picked/3 and picked/4.
     */
    private var picked = 0

    /** CameraActivity started with the extras its callers pass. */
    private fun camera(unitID: Int, unitType: String, pickedType: String, imageID: Int = 0, imageType2: String? = null): CameraActivity {
        // ImageType2 is null unless a caller supplies it, and ImageID stays 0 unless an existing
        // photo is being replaced.
        val intent = Intent(main, CameraActivity::class.java).putExtra("UnitID", unitID).putExtra("UnitType", unitType)
            .putExtra("PickedType", pickedType).putExtra("ImageID", imageID).putExtra("ImageType2", imageType2)
        return Robolectric.buildActivity(CameraActivity::class.java, intent).setup().get()
    }

    /** Taps Gallery and answers the photo picker with n 2400x1200 JPEGs that the content resolver serves. */
    private fun pick(camera: CameraActivity, n: Int) {
        camera.findViewById<Button>(R.id.galleryButton).performClick()
        // The gallery click must have started an activity for result; its intent is kept so the
        // result can be routed back to that request.
        val picker = shadowOf(camera).nextStartedActivityForResult.intent
        val uris = (1..n).map { Uri.parse("content://media.test/picked/${++picked}") }
        for (uri in uris) {
            // Each URI gets its own 2400x1200 bitmap compressed as JPEG at quality 90, which the
            // scaling check later compares against.
            val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(2400, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            shadowOf(camera.contentResolver).registerInputStream(uri, ByteArrayInputStream(jpeg.toByteArray()))
        }
        // Several picks arrive as ClipData: the first URI creates it and the rest are appended,
        // the way a multi-select picker returns them.
        val clip = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadowOf(camera).receiveResult(picker, Activity.RESULT_OK, Intent().apply { clipData = clip })
    }

    /** The intent as another activity receives it: parcelled, so its lists are copies, as on a device. */
    private fun parcelled(intent: Intent): Intent = Parcel.obtain().run {
        // The read position must be reset to 0 after writing, or createFromParcel would start
        // reading at the end. The parcel is recycled once the copy has been built.
        intent.writeToParcel(this, 0); setDataPosition(0); Intent.CREATOR.createFromParcel(this).also { recycle() }
    }

    private fun counter(camera: CameraActivity) = camera.findViewById<TextView>(R.id.uploadedCount).text.toString()
    private fun images(unitID: String) = Backend.table("images").filter { it["UnitID"] == unitID }
    /**
     * listFiles returns null when the directory cannot be listed, which makes the test fail
     * through !!.
     */
    private fun queued() = main.filesDir.listFiles { f -> f.extension == "img" }!!.size
    /**
     * The latest dialog must be an AlertDialog; its text is read from the standard
     * android.R.id.message view.
     */
    private fun message() = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** Runs block while the stand-in takes the app's connections but answers none; they drop when block ends. */
    private fun standInStalled(block: () -> Unit) {
        // Port 0 lets the system choose a free loopback port. With a backlog of 10, the kernel
        // completes connections that are never accepted, so requests hang without an answer.
        val stalled = ServerSocket(0, 10, InetAddress.getLoopbackAddress())
        val default = ProxySelector.getDefault()
        // Every URI is routed through an HTTP proxy at that port, so any client that consults the
        // default ProxySelector connects there. connectFailed does nothing.
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", stalled.localPort)))
            override fun connectFailed(uri: URI, sa: SocketAddress, e: IOException) {}
        })
        // The previous selector is restored and the socket closed even if block throws; closing
        // the socket is what drops the pending connections.
        try { block() } finally { ProxySelector.setDefault(default); stalled.close() }
    }

    /** The image viewer on three pictures, as a unit's screen opens it with the client's e-mail. */
    private fun viewer() = Robolectric.buildActivity(ImagesActivity::class.java, Intent(main, ImagesActivity::class.java)
        .putExtra("UnitID", 1001).putExtra("ClientEmail", "client@example.com").putExtra("ImageIndex", 1)
        .putExtra("Images", ArrayList(Backend.table("images").take(3).map { it["URL"]!! }))).setup()

    /** Picks one photo while the stand-in is stopped; returns once it is queued and its error dialog has shown. */
    private fun pickQueued(camera: CameraActivity) {
        // Counting the dialogs already shown lets the wait require a new one. The queued file and
        // the dialog must both appear while the Backend is stopped.
        val shown = ShadowDialog.getShownDialogs().size
        Steps.standInStopped { pick(camera, 1); Steps.waitFor { queued() == 1 && ShadowDialog.getShownDialogs().size > shown } }
    }

    @Test
    fun pickTwoForAVehicle() {
        main = Steps.loggedIn("staff", "staff123")
        val camera = camera(2, "Vehicle", "Image")
        pick(camera, 2)
        // Two picks give two images rows for vehicle 2.
        Steps.waitFor { counter(camera) == "uploaded: 2" }
        assertEquals(2, images("2").size)
        // The stand-in serves the uploaded picture, scaled from 2400x1200 to 1920x960.
        val served = URL(images("2")[0]["URL"]).readBytes()
        assertEquals(1920 to 960, BitmapFactory.decodeByteArray(served, 0, served.size).let { it.width to it.height })
        // Complete finishes with RESULT_OK and reports the number of uploads in PickedCount.
        camera.findViewById<Button>(R.id.completePhotoButton).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(camera).resultCode)
        assertEquals(2, shadowOf(camera).resultIntent.getIntExtra("PickedCount", 0))
    }

    @Test
    fun cancelDeletesThisVisitsUploads() {
        main = Steps.loggedIn("staff", "staff123")
        val camera = camera(1, "Vehicle", "Image")
        pick(camera, 1)
        Steps.waitFor { counter(camera) == "uploaded: 1" }
        // Vehicle 1 has 3 images after this visit's upload. Cancel removes only that one, which
        // leaves IDs 1 and 2 and a RESULT_CANCELED result.
        assertEquals(3, images("1").size)
        camera.findViewById<Button>(R.id.cancelButton).performClick()
        Steps.waitFor { camera.isFinishing }
        assertEquals(listOf("1", "2"), images("1").map { it["ID"] })
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).resultCode)
    }

    /** Two pictures uploaded for shipment 1, then a tap on the count; returns the camera and its request for the gallery. */
    private fun uploadedTwo(): Pair<CameraActivity, Intent> {
        main = Steps.loggedIn("staff", "staff123")
        val camera = camera(1, "Shipment", "Image")
        pick(camera, 2)
        Steps.waitFor { counter(camera) == "uploaded: 2" }
        // Tapping the count starts the gallery for result, and the request carries the picked IDs
        // that the gallery works on.
        camera.findViewById<TextView>(R.id.uploadedCount).performClick()
        return camera to shadowOf(camera).nextStartedActivityForResult.intent
    }

    @Test
    fun galleryDeletesAPicture() {
        val (camera, request) = uploadedTwo()
        // The gallery is built from a parcelled copy of the request, so its lists are not shared
        // with the camera's.
        val gallery = Robolectric.buildActivity(CameraGalleryActivity::class.java, parcelled(request)).setup().get()
        val list = gallery.findViewById<RecyclerView>(R.id.imagesView)
        // Labels count from 1, so position 0 reads "1 of 2".
        assertEquals("1 of 2", list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.imageLabel).text.toString())
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<Button>(R.id.deleteButton).performClick()
        Steps.settle(100)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // After the confirmed delete, one picture remains in the list.
        Steps.waitFor { list.adapter!!.itemCount == 1 }
        assertEquals(2, Backend.table("shipment_images").filter { it["ShipmentID"] == "1" }.size)
        gallery.findViewById<Button>(R.id.backButton).performClick()
        // The gallery's parcelled result is handed back to the camera, whose counter drops from 2
        // to 1.
        shadowOf(camera).receiveResult(request, Activity.RESULT_OK, parcelled(shadowOf(gallery).resultIntent))
        assertEquals("uploaded: 1", counter(camera))
    }

    @Test
    fun galleryDeletesTheConfirmedPictureWhenAnotherIsTappedMeanwhile() {
        val request = uploadedTwo().second
        // Picked IDs in order: ids[0] is deleted first, and ids[1] belongs to the row whose Delete
        // is tapped while that first delete is still pending.
        val ids = request.getIntegerArrayListExtra("PickedIDs")!!.toList()
        val gallery = Robolectric.buildActivity(CameraGalleryActivity::class.java, parcelled(request)).setup().get()
        val list = gallery.findViewById<RecyclerView>(R.id.imagesView)
        val delete = { position: Int -> list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<Button>(R.id.deleteButton).performClick(); Steps.settle(100) }
        // The stand-in answers the first picture's delete only after the second one's Delete is tapped.
        synchronized(Backend::class.java) {
            // Inside the lock the order is Delete on row 0, OK, then Delete on row 1, whose
            // confirmation is left unanswered.
            delete(0)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            Steps.settle(100)
            delete(1)
        }
        Steps.waitFor { list.adapter!!.itemCount == 1 }
        // Only the confirmed picture is gone from the Backend, and only ids[1] is returned as
        // picked.
        assertEquals(null, Backend.row("shipment_images", "ID", ids[0]))
        gallery.findViewById<Button>(R.id.backButton).performClick()
        assertEquals(listOf(ids[1]), shadowOf(gallery).resultIntent.getIntegerArrayListExtra("PickedIDs"))
    }

    @Test
    fun completingWhileAnUploadRunsLeavesItQueued() {
        main = Steps.loggedIn("staff", "staff123")
        // The controller is kept so the screen can be paused, stopped and destroyed while its
        // upload is still open.
        val screen = Robolectric.buildActivity(CameraActivity::class.java, Intent(main, CameraActivity::class.java)
            .putExtra("UnitID", 2).putExtra("UnitType", "Vehicle").putExtra("PickedType", "Image")).setup()
        // Complete closes the screen while the upload is under way; then the connection drops.
        Steps.noCrash {
            // The pick starts an upload that gets no answer. Complete and destroy both happen
            // before the connection drops.
            standInStalled {
                pick(screen.get(), 1)
                Steps.settle(200)
                screen.get().findViewById<Button>(R.id.completePhotoButton).performClick()
                screen.pause().stop().destroy()
            }
            // Once the connection drops, the unfinished upload must remain as one .img file, with
            // no crash from the destroyed screen.
            Steps.waitFor { queued() == 1 }
            Steps.settle()
        }
    }

    @Test
    fun viewerMovesBetweenImagesAndEmails() {
        main = Steps.loggedIn("staff", "staff123")
        // The URLs of the first three images rows. ImageIndex 1 opens on the second, so the title
        // reads "2 of 3".
        val urls = ArrayList(Backend.table("images").take(3).map { it["URL"]!! })
        val intent = Intent(main, ImagesActivity::class.java).putExtra("UnitID", 1001).putExtra("ClientEmail", "client@example.com")
            .putExtra("ImageIndex", 1).putExtra("Images", urls)
        val viewer = Robolectric.buildActivity(ImagesActivity::class.java, intent).setup().get()
        val title = { viewer.findViewById<TextView>(R.id.mainTitleLabel).text.toString() }
        assertEquals("2 of 3", title())
        // Two right taps starting from the second image end at "3 of 3", so the last image stays
        // in place on a further right tap; one left tap returns to "2 of 3".
        repeat(2) { viewer.findViewById<ImageButton>(R.id.rightButton).performClick(); Steps.settle(100) }
        assertEquals("3 of 3", title())
        viewer.findViewById<ImageButton>(R.id.leftButton).performClick()
        Steps.settle(100)
        assertEquals("2 of 3", title())
        // Email opens a confirmation. OK sends to the ClientEmail extra, which shows up as a
        // unit_emails row for unit 1001.
        viewer.findViewById<Button>(R.id.emailButton).performClick()
        Steps.settle(100)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Steps.waitFor { Backend.table("unit_emails").any { it["UnitID"] == "1001" && it["Recipient"] == "client@example.com" } }
    }

    @Test
    fun leavingTheViewerWhileAnEmailIsSentStillSendsIt() {
        main = Steps.loggedIn("staff", "staff123")
        val screen = viewer()
        screen.get().findViewById<Button>(R.id.emailButton).performClick()
        Steps.settle(100)
        // The stand-in answers only after the viewer is closed.
        Steps.noCrash {
            // OK, back and destroy all happen while the lock is held. The unit_emails row is
            // checked only after the lock is released.
            synchronized(Backend::class.java) {
                (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                Steps.settle(100)
                screen.get().findViewById<ImageButton>(R.id.backButton).performClick()
                screen.pause().stop().destroy()
            }
            Steps.waitFor { Backend.table("unit_emails").any { it["UnitID"] == "1001" && it["Recipient"] == "client@example.com" } }
            Steps.settle()
        }
    }

    @Test
    fun viewerDialogsCloseWhenTheScreenIsRecreated() {
        main = Steps.loggedIn("staff", "staff123")
        val screen = viewer()
        screen.get().findViewById<Button>(R.id.emailButton).performClick()
        Steps.settle(100)
        // recreate destroys and rebuilds the activity along with its fragments; the open
        // EmailDialog must not come back.
        screen.recreate()
        Steps.settle(100)
        assertTrue(screen.get().supportFragmentManager.fragments.none { it is EmailDialog })
        // A failed send's message.
        screen.get().findViewById<Button>(R.id.emailButton).performClick()
        Steps.settle(100)
        // With the Backend stopped the send fails and an InfoDialog fragment is shown; after
        // another recreate it must be gone too.
        Steps.standInStopped {
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            Steps.waitFor { screen.get().supportFragmentManager.fragments.any { it is InfoDialog } }
        }
        screen.recreate()
        Steps.settle(100)
        assertTrue(screen.get().supportFragmentManager.fragments.none { it is InfoDialog })
    }

    @Test
    fun failedUploadIsQueuedAndSentAgain() {
        main = Steps.loggedIn("staff", "staff123")
        val camera = camera(2, "Vehicle", "Image")
        // The failed upload leaves one queued file, an error message and no images row for vehicle
        // 2.
        pickQueued(camera)
        assertEquals("Unable to upload image.", message())
        assertEquals(0, images("2").size)
        // The network comes back: MainActivity's callback replays the queue.
        val connectivity = main.getSystemService(ConnectivityManager::class.java)
        // Calling onAvailable on every registered network callback simulates the network coming
        // back. The queued file is then uploaded and removed.
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        Steps.waitFor { queued() == 0 && images("2").size == 1 }
        // A login replays the queue too; a container photo goes back to SShipmentImage.
        val container = camera(2, "Shipment", "Image")
        // A second failed pick, this time for shipment 2, is replayed by logging in again through
        // the login button.
        pickQueued(container)
        main.findViewById<Button>(R.id.loginButton).performClick()
        Steps.login(main, "staff", "staff123")
        Steps.waitFor { queued() == 0 && Backend.table("shipment_images").any { it["ShipmentID"] == "2" } }
    }

    @Test
    fun eachUnitTypeAndPickedTypeGoesToItsOperation() {
        main = Steps.loggedIn("staff", "staff123")
        // Each entry is a List of five strings destructured by position. expected holds
        // space-separated key=value pairs, which are checked against the newest row of table.
        for ((unitID, unitType, pickedType, table, expected) in listOf(
            listOf("1001", "Box", "Image", "images", "UnitID=1001"),
            listOf("1", "Vehicle", "Keys", "images", "UnitID=1 ImageType3="),
            listOf("1", "Vehicle", "Titles", "documents", "UnitID=1 Kind=V DocumentType=T File=Title-1.jpg"),
            listOf("1", "Vehicle", "BillSales", "documents", "Kind=V DocumentType=BS File=Bill-of-Sale-1.jpg"),
            listOf("1", "Vehicle", "AuctionDocuments", "documents", "Kind=V DocumentType=A File=Auction-Document-1.jpg"),
            listOf("1", "Vehicle", "TaxForms", "documents", "Kind=V DocumentType=TF File=Tax-Form-1.jpg"),
            listOf("2", "Shipment", "Image", "shipment_images", "ShipmentID=2"),
            listOf("2", "Shipment", "LoadingList", "documents", "UnitID=2 Kind=S DocumentType=LL File=Loading-List-2.jpg"),
            listOf("2", "Shipment", "BillLadings", "documents", "Kind=S DocumentType=BLSL File=BL-from-Shipping-Line-2.jpg"),
            listOf("2", "Shipment", "ValidatedTitles", "documents", "Kind=S DocumentType=VT File=Validated-Titles-2.jpg"),
            listOf("1", "Ticket", "Image", "messages", "TicketID=1 Type=F IsPrivate=false"),
            listOf("1", "Booking", "Image", "booking_images", "BookingID=1 ImageType=E"))) {
            // Only Booking callers pass ImageType2, here E, which the booking row's ImageType=E
            // expects.
            val camera = camera(unitID.toInt(), unitType, pickedType, imageType2 = if (unitType == "Booking") "E" else null)
            pick(camera, 1)
            Steps.waitFor { counter(camera) == "uploaded: 1" }
            val row = Backend.table(table).last()
            // Each pair is split at its first "="; an empty value, as in "ImageType3=", expects an
            // empty string. The message names the unit and picked type, so a failing entry can be
            // identified.
            for (pair in expected.split(" ")) assertEquals("$unitType $pickedType", pair.substringAfter("="), row[pair.substringBefore("=")])
            // Image rows carry URL and document rows carry FilePath; either must be fetchable with
            // non-empty content.
            assertTrue(URL(row["URL"] ?: row["FilePath"]).readBytes().isNotEmpty())
        }
    }

    @Test
    fun transporterPhotosKeepTheirTitleAndKeysCodes() {
        main = Steps.loggedIn("transporter", "transporter123")
        // A transporter's Title pick stores ImageType3 "T" on vehicle 5's new row.
        val title = camera(5, "Vehicle", "Title")
        pick(title, 1)
        Steps.waitFor { counter(title) == "uploaded: 1" }
        assertEquals("T", images("5").last()["ImageType3"])
        // ChangeKeys replaces the keys photo (ID 4) in place.
        val keys = camera(5, "Vehicle", "ChangeKeys", imageID = 4)
        pick(keys, 1)
        Steps.waitFor { counter(keys) == "uploaded: 1" }
        assertEquals(listOf("3", "4", "7"), images("5").map { it["ID"] })
        assertEquals("K", Backend.row("images", "ID", "4")!!["ImageType3"])
        assertTrue(!Backend.row("images", "ID", "4")!!["URL"]!!.contains("seed"))
    }
}
