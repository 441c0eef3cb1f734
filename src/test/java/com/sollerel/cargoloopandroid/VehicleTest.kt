/*
 * Drives VehicleActivity under Robolectric against the in-memory Backend, reaching it the way a
 * user would: VehiclesTest's companion helpers log in and open the list, then tapRow opens one
 * vehicle. Each test presses the screen's controls and checks both the views and the Backend rows
 * the app's calls changed. Uploads done elsewhere are seeded by writing Backend tables directly.
 * Backend.reload drops every session, which turns the next call into one from a logged-out user.
 * Steps.waitFor polls until asynchronous results land, and Steps.settle gives dialogs and
 * RecyclerView layout time before they are read.
 */
package com.sollerel.cargoloopandroid

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import adapters.VehicleImagesAdapter
import backend.Backend
import com.sollerel.cargoloopandroid.VehiclesTest.Companion.alert
import com.sollerel.cargoloopandroid.VehiclesTest.Companion.app
import com.sollerel.cargoloopandroid.VehiclesTest.Companion.lots
import com.sollerel.cargoloopandroid.VehiclesTest.Companion.message
import com.sollerel.cargoloopandroid.VehiclesTest.Companion.openList
import com.sollerel.cargoloopandroid.VehiclesTest.Companion.row
import com.sollerel.cargoloopandroid.VehiclesTest.Companion.vehicle
import device.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** VehicleActivity, opened from a row of the list or by VehicleID alone. */
@RunWith(AppTestRunner::class)
class VehicleTest {
    /**
     * Reads any TextView's text as a String; EditText is a TextView, so this also reads input
     * fields such as locationText.
     */
    private fun VehicleActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Taps row i of the list; returns the vehicle screen once it shows the row's vehicle. */
    private fun tapRow(list: VehiclesActivity, i: Int): VehicleActivity {
        // row(i) scrolls the list first, so the holder exists before it is clicked.
        list.row(i).itemView.performClick()
        // Waiting for the lot label to match list.lots()[i] proves the screen has loaded that
        // row's vehicle rather than still showing the layout's initial text.
        return Steps.next(list, VehicleActivity::class.java).also { v -> Steps.waitFor { v.text(R.id.lotNumberLabel) == "Lot #: ${list.lots()[i]}" } }
    }

    @Test
    fun showsVehicleMovesAndSavesLocationAndVinOnLeaving() {
        val list = openList("staff", "staff123")
        val screen = tapRow(list, 0)
        // "1 of 2" is the position among the two rows the staff list shows under its default
        // terminal and status filters.
        assertEquals(listOf("1 of 2", "2015 Honda Accord", "Row A-3", "1HGCM82633A004352", "Carla Client", "Front bumper scratched", "New"),
            listOf(R.id.mainTitleLabel, R.id.descriptionLabel, R.id.locationText, R.id.vinText, R.id.buyerLabel, R.id.clientNotesLabel, R.id.statusLabel).map { screen.text(it) })

        // The edited location belongs to vehicle 1; moving down saves it before vehicle 2 loads,
        // which the check on vehicle(1) confirms.
        screen.findViewById<EditText>(R.id.locationText).setText("Row Z-9")
        screen.findViewById<ImageButton>(R.id.downButton).performClick()
        Steps.waitFor { screen.text(R.id.descriptionLabel) == "2019 Toyota Prius" }
        assertEquals("2 of 2", screen.text(R.id.mainTitleLabel))
        assertEquals("Row Z-9", vehicle(1)["Location"])
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.hazardousView).visibility)
        // The same save-on-move applies in the other direction: the VIN typed on vehicle 2 is
        // written when moving up.
        screen.findViewById<EditText>(R.id.vinText).setText("JTDKN3DU5A0654321")
        screen.findViewById<ImageButton>(R.id.upButton).performClick()
        Steps.waitFor { screen.text(R.id.descriptionLabel) == "2015 Honda Accord" }
        assertEquals("JTDKN3DU5A0654321", vehicle(2)["VIN"])

        screen.findViewById<ImageView>(R.id.helpDeskButton).performClick()
        // nextStartedActivity takes the intent Robolectric recorded for the help desk tap.
        val helpDesk = shadowOf(screen).nextStartedActivity
        assertEquals(HelpDeskUnitActivity::class.java.name, helpDesk.component!!.className)
        // The extras carry the unit's ID, type code "V", its description and its lot number.
        assertEquals(listOf<Any?>(1, "V", "2015 Honda Accord", "L10001"), listOf(helpDesk.getIntExtra("UnitID", 0),
            helpDesk.getStringExtra("UnitType"), helpDesk.getStringExtra("UnitCol1"), helpDesk.getStringExtra("UnitCol2")))

        screen.findViewById<ImageButton>(R.id.backButton).performClick()
        Steps.waitFor { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // The list redraws with the location saved on the way.
        shadowOf(list).receiveResult(screen.intent, Activity.RESULT_OK, null)
        assertEquals("Row Z-9", list.row(0).locationLabel.text.toString())
    }

    @Test
    fun setsDeliveryDateAndEmailsTheClient() {
        val screen = tapRow(openList("staff", "staff123"), 0)
        screen.findViewById<View>(R.id.deliveryDateButton).performClick()
        // Gives the date picker dialog time to show before ShadowDialog is read.
        Steps.settle(100)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months count from zero, so month 3 reaches the backend as "04".
        picker.updateDate(2024, 3, 15)
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        Steps.waitFor { vehicle(1)["DeliveryDate"] == "04/15/2024" }
        assertEquals("04/15/2024", screen.text(R.id.deliveryDateLabel))

        screen.findViewById<View>(R.id.emailButton).performClick()
        Steps.settle(100)
        val email = alert()
        // The dialog opens prefilled with the client's address; the row stored at the end shows
        // that the edited address is the one sent.
        assertEquals("client@example.com", email.findViewById<EditText>(R.id.emailText)!!.text.toString())
        email.findViewById<EditText>(R.id.emailText)!!.setText("other@example.com")
        email.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Steps.waitFor { Backend.table("unit_emails").isNotEmpty() }
        assertEquals(mapOf("UnitID" to "1", "Recipient" to "other@example.com"), Backend.table("unit_emails")[0])
    }

    @Test
    fun addsPhotosAndDocumentsShowsAndDeletesImages() {
        val files = "https://www.freight-service.example:44381/files/"
        // camera = true makes the package manager report FEATURE_CAMERA_ANY before the list opens.
        val screen = tapRow(openList("staff", "staff123", camera = true), 0)
        val imageView = screen.findViewById<RecyclerView>(R.id.imageView)
        // Vehicle 1 starts with two seeded images.
        assertEquals(2, imageView.adapter!!.itemCount)

        screen.findViewById<View>(R.id.taxFormsButton).performClick()
        val camera = shadowOf(screen).nextStartedActivity
        assertEquals(listOf<Any?>(1, "Vehicle", "TaxForms"), listOf(camera.getIntExtra("UnitID", 0), camera.getStringExtra("UnitType"), camera.getStringExtra("PickedType")))
        // What CameraActivity's document upload stored.
        Backend.table("documents").add(mutableMapOf("ID" to "801", "UnitID" to "1", "Kind" to "V", "DocumentType" to "TF", "File" to "Tax-Form-1.jpg", "URL" to "${files}d1.jpg"))
        // PickedCount 1 in the result makes the screen reload the unit's documents and show the
        // new file name.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, Intent().putExtra("PickedCount", 1))
        Steps.waitFor { screen.text(R.id.taxFormsLabel) == "Tax-Form-1.jpg" }
        Steps.installBrowser()
        // Tapping the document label starts an intent whose data is the document's stored URL.
        screen.findViewById<View>(R.id.taxFormsLabel).performClick()
        assertEquals("${files}d1.jpg", shadowOf(screen).nextStartedActivity.dataString)
        screen.findViewById<View>(R.id.photoButton).performClick()
        assertEquals("Image", shadowOf(screen).nextStartedActivity.getStringExtra("PickedType"))

        // Lets the image RecyclerView lay out its holders, so position 0 can be found.
        Steps.settle(100)
        val holder = imageView.findViewHolderForAdapterPosition(0) as VehicleImagesAdapter.VehicleImagesItemHolder
        holder.itemView.performClick()
        val images = shadowOf(screen).nextStartedActivity
        assertEquals(ImagesActivity::class.java.name, images.component!!.className)
        // Tapping one image passes the URLs of all of the unit's images, in order.
        assertEquals(listOf("${files}seed-v1-a.jpg", "${files}seed-v1-b.jpg"), images.getStringArrayListExtra("Images"))
        holder.deleteButton.performClick()
        Steps.settle(100)
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Steps.waitFor { imageView.adapter!!.itemCount == 1 }
        // Only ID 2 remains for unit 1, so the image at position 0 was the other seeded row.
        assertEquals(listOf("2"), Backend.table("images").filter { it["UnitID"] == "1" }.map { it["ID"] })
    }

    @Test
    fun openedByVehicleIdAloneHasNoUpDown() {
        val main = Steps.loggedIn("staff", "staff123")
        // The intent carries only VehicleID and no list position, so there is no neighbour to move
        // to.
        val screen = Robolectric.buildActivity(VehicleActivity::class.java, Intent(main, VehicleActivity::class.java).putExtra("VehicleID", 7)).setup().get()
        Steps.waitFor { screen.text(R.id.descriptionLabel) == "2018 Chevrolet Malibu" }
        for (id in listOf(R.id.upButton, R.id.downButton, R.id.mainTitleLabel)) assertEquals(View.GONE, screen.findViewById<View>(id).visibility)
    }

    @Test
    fun movingPastTheLoadedRowsFetchesTheNextRows() {
        val list = openList("client", "client123")
        // As if only the first 3 of the 6 rows had come: the screen asks for rows 3.. of the same list.
        while (list.app().vehicles.size > 3) list.app().vehicles.removeAt(3)
        list.findViewById<RecyclerView>(R.id.vehicleView).adapter!!.notifyDataSetChanged()
        val screen = tapRow(list, 2)
        // Row index 2 is the last of the 3 loaded rows, so moving down needs row 3, which must be
        // fetched first.
        screen.findViewById<ImageButton>(R.id.downButton).performClick()
        Steps.waitFor { screen.text(R.id.lotNumberLabel) == "Lot #: L10005" }
        // The count comes from vehiclesTotal (6), not from the 3 rows loaded before the fetch.
        assertEquals("4 of 6", screen.text(R.id.mainTitleLabel))
        // The fetched rows are appended to the same app-wide list the list screen shows.
        assertEquals(listOf("L10001", "L10002", "L10003", "L10005", "L10007", "L10008"), list.lots())
        // A client only looks.
        for (id in listOf(R.id.locationView, R.id.deliveryDateButton, R.id.photoButton, R.id.titlesButton)) assertEquals(View.GONE, screen.findViewById<View>(id).visibility)
    }

    @Test
    fun failedSaveSaysNotAccessibleAndEndedSessionLogsOut() {
        val screen = tapRow(openList("staff", "staff123"), 0)
        // U+0001 is not allowed in XML 1.0, so Backend's parse of the request fails and the call
        // answers 500.
        screen.findViewById<EditText>(R.id.locationText).setText("\u0001")
        // The Done action triggers the save.
        screen.findViewById<EditText>(R.id.locationText).onEditorAction(EditorInfo.IME_ACTION_DONE)
        Steps.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("CargoLoop system is not accessible.", alert().message())
        // After the failed save the field goes back to the stored value.
        assertEquals("Row A-3", screen.text(R.id.locationText))

        // Clearing sessions makes the next call come from a user who is not logged in.
        Backend.reload()
        screen.findViewById<EditText>(R.id.locationText).setText("Row B-2")
        screen.findViewById<ImageButton>(R.id.backButton).performClick()
        Steps.waitFor { screen.app().user == null }
        val home = shadowOf(screen).nextStartedActivity
        assertEquals(MainActivity::class.java.name, home.component!!.className)
        // FLAG_ACTIVITY_CLEAR_TOP returns to the existing MainActivity and closes the screens
        // above it.
        assertTrue(home.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        // The location typed before logout was never saved.
        assertEquals("Row A-3", vehicle(1)["Location"])
    }
}
