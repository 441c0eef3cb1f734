/*
 * Tests VehiclesActivity for staff and client users: filters and their saved defaults, VIN scan,
 * creating a TBD vehicle, photos taken from the list, paging and session loss. The companion holds
 * the helpers that VehicleTest imports to open the list and read rows, Backend rows and dialogs.
 * Tests seed or inspect Backend tables directly and use Steps.waitFor to wait for asynchronous
 * calls. Intents the app starts are taken from Robolectric's shadows, and results are fed back
 * with receiveResult to imitate the camera and scan screens.
 */
package com.sollerel.cargoloopandroid

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import adapters.VehiclesAdapter
import backend.Backend
import device.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** VehiclesActivity (staff and clients): filters, scan, new TBD vehicle, photos from the list; role defaults, paging, session. */
@RunWith(AppTestRunner::class)
class VehiclesTest {
    /**
     * Helpers shared with VehicleTest through imports, so both test classes open and read the list
     * the same way.
     */
    companion object {
        /** Logs in and taps the Vehicles tile; returns the list once its first page is in. */
        fun openList(user: String, password: String, camera: Boolean = false) = open(Steps.loggedIn(user, password), camera)
        /**
         * The camera feature is set before the Vehicles tile is clicked, so the list reads it when
         * it is created; whether photo actions appear depends on it.
         */
        fun open(main: MainActivity, camera: Boolean = false): VehiclesActivity {
            shadowOf(main.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, camera)
            main.findViewById<View>(R.id.vehicleView).performClick()
            // vehiclesTotal turning positive is taken as the sign that the first page has arrived;
            // a list with no matching vehicles would never meet this condition.
            return Steps.next(main, VehiclesActivity::class.java).also { l -> Steps.waitFor { l.app().vehiclesTotal > 0 } }
        }

        fun Activity.app() = application as CargoLoop
        /**
         * Reads lot numbers from the app's in-memory vehicles rather than from the views, so rows
         * that are off-screen are included.
         */
        fun VehiclesActivity.lots() = app().vehicles.map { it.lotNumber }
        /**
         * Scrolling and settling first makes the RecyclerView bind position i; an unbound position
         * yields null and the cast fails.
         */
        fun VehiclesActivity.row(i: Int): VehiclesAdapter.VehiclesItemHolder {
            findViewById<RecyclerView>(R.id.vehicleView).scrollToPosition(i)
            Steps.settle(100)
            return findViewById<RecyclerView>(R.id.vehicleView).findViewHolderForAdapterPosition(i) as VehiclesAdapter.VehiclesItemHolder
        }
        /**
         * Backend.row compares String.valueOf(id) with the stored text, so an Int ID matches; !!
         * fails the test when no row exists.
         */
        fun vehicle(id: Int) = Backend.row("vehicles", "ID", id)!!
        fun alert() = ShadowDialog.getLatestDialog() as AlertDialog
        fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()
        /**
         * Reads the itemLabel inside the spinner's selected view, which is the text the user sees.
         */
        fun spinnerLabel(a: Activity, id: Int) = a.findViewById<Spinner>(id).findViewById<TextView>(R.id.itemLabel).text.toString()

    }

    @Test
    fun listFiltersAndSavesThem() {
        val main = Steps.loggedIn("staff", "staff123")
        var list = open(main)
        // Staff open on their default terminal and the New status, which here leaves two vehicles.
        assertEquals(listOf("L10001", "L10002"), list.lots())
        assertEquals(listOf("NJ", "NEW"), listOf(spinnerLabel(list, R.id.terminalSpinner), spinnerLabel(list, R.id.statusSpinner)))
        assertEquals("2015 Honda Accord", list.row(0).descriptionLabel.text.toString())
        assertEquals("Row A-3", list.row(0).locationLabel.text.toString())

        list.findViewById<EditText>(R.id.searchText).setText("prius")
        list.findViewById<EditText>(R.id.searchText).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        Steps.waitFor { list.lots() == listOf("L10002") }
        list.findViewById<EditText>(R.id.searchText).setText("")
        // Spinner position 4 is the status whose saved code is "TRM".
        list.findViewById<Spinner>(R.id.statusSpinner).setSelection(4)
        Steps.waitFor { list.lots() == listOf("L10005") }
        // Terminal position 2 saves TerminalID 2 and shows as GA.
        list.findViewById<Spinner>(R.id.terminalSpinner).setSelection(2)
        Steps.waitFor { list.lots() == listOf("L10006") }
        assertEquals("Georgia", list.row(0).terminalLabel.text.toString())

        val prefs = PreferenceManager.getDefaultSharedPreferences(list.app())
        assertEquals("TRM", prefs.getString("VehicleListStatus", null))
        assertEquals(2, prefs.getInt("VehicleListTerminalID", 0))
        // The next open starts on the saved filters.
        list.findViewById<ImageView>(R.id.homeButton).performClick()
        assertTrue(list.isFinishing)
        // Reopening from the same MainActivity shows that the filters saved in preferences are
        // applied on the next open.
        list = open(main)
        assertEquals(listOf("L10006"), list.lots())
        assertEquals(listOf("GA", "TRM"), listOf(spinnerLabel(list, R.id.terminalSpinner), spinnerLabel(list, R.id.statusSpinner)))
    }

    @Test
    fun scanSearchesAllTerminalsAndStatuses() {
        val list = openList("staff", "staff123", camera = true)
        list.findViewById<ImageView>(R.id.scanVinButton).performClick()
        val scan = shadowOf(list).nextStartedActivity
        assertEquals(ScanActivity::class.java.name, scan.component!!.className)
        // A scanned VIN fills the search field and resets both spinners to ALL, so the search
        // covers every terminal and status.
        shadowOf(list).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("VIN", "3VWFE21C04M000606"))
        Steps.waitFor { list.lots() == listOf("L10006") }
        assertEquals("3VWFE21C04M000606", list.findViewById<EditText>(R.id.searchText).text.toString())
        assertEquals("ALL", spinnerLabel(list, R.id.terminalSpinner))
        assertEquals("ALL", spinnerLabel(list, R.id.statusSpinner))
    }

    @Test
    fun newTbdVehicleThenCameraThenKeys() {
        val list = openList("staff", "staff123", camera = true)
        list.findViewById<ImageView>(R.id.addNewButton).performClick()
        Steps.settle(100)
        val dialog = alert()
        val create = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // Clicking create with an empty lot number only sets the message; the dialog stays open
        // for the next attempts.
        create.performClick()
        assertEquals("Please enter Lot/Tracking #.", dialog.findViewById<TextView>(R.id.messageLabel)!!.text.toString())
        dialog.findViewById<EditText>(R.id.lotNumberText)!!.setText("L10001")
        create.performClick()
        Steps.waitFor { dialog.findViewById<TextView>(R.id.messageLabel)!!.text.toString() == "Lot/Tracking # is already exists." }
        dialog.findViewById<EditText>(R.id.lotNumberText)!!.setText("L20001")
        dialog.findViewById<EditText>(R.id.vinNumberText)!!.setText("4T1BF1FK5CU000001")
        // Terminal position 1 is stored as TerminalID "2" in the new row.
        dialog.findViewById<Spinner>(R.id.terminalSpinner)!!.setSelection(1)
        create.performClick()
        // The camera intent is started only after the vehicle is created, so its appearance marks
        // the end of the create call.
        Steps.waitFor { shadowOf(list).peekNextStartedActivity() != null }

        val created = Backend.row("vehicles", "LotNumber", "L20001")!!
        // Type and Status are filled in by the create call, not taken from the dialog.
        assertEquals(listOf("4T1BF1FK5CU000001", "Auto - SDN", "2", "Pending"), listOf("VIN", "Type", "TerminalID", "Status").map { created[it] })
        val camera = shadowOf(list).nextStartedActivity
        assertEquals(CameraActivity::class.java.name, camera.component!!.className)
        assertEquals(created["ID"]!!.toInt(), camera.getIntExtra("UnitID", 0))
        shadowOf(list).receiveResult(camera, Activity.RESULT_OK, Intent().putExtra("PickedCount", 1))
        Steps.settle(100)
        // The email question stays hidden for the TBD client; the keys answer is saved at once.
        val vehicleDialog = alert()
        assertEquals(View.GONE, vehicleDialog.findViewById<View>(R.id.emailView)!!.visibility)
        vehicleDialog.findViewById<RadioButton>(R.id.keysNoButton)!!.performClick()
        // created is the row object held in Backend's table, so polling it sees a save that
        // updates that row.
        Steps.waitFor { created["Keys"] == "Keys Missing" }
        vehicleDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The list resets to pending vehicles of all terminals.
        Steps.waitFor { list.lots() == listOf("L10009", "L20001") }
        assertEquals("PND", spinnerLabel(list, R.id.statusSpinner))
    }

    @Test
    fun photosFromListRefreshThumbnailAndAskKeysAndEmail() {
        // Without this the seeded image would stay as the thumbnail and the refresh could not be
        // observed.
        Backend.table("images").removeIf { it["UnitID"] == "1" }  // no seeded photo: the new one becomes the thumbnail
        val list = openList("staff", "staff123", camera = true)
        // The thumbnail tap opens the camera for photos and passes the vehicle's client notes.
        list.row(0).thumbnailImageView.performClick()
        val camera = shadowOf(list).nextStartedActivity
        assertEquals(listOf<Any?>(1, "Vehicle", "Image", "Front bumper scratched"), listOf(camera.getIntExtra("UnitID", 0),
            camera.getStringExtra("UnitType"), camera.getStringExtra("PickedType"), camera.getStringExtra("Notes")))
        // What CameraActivity's upload stored.
        val url = "https://www.freight-service.example:44381/files/v1.jpg"
        Backend.table("images").add(mutableMapOf("ID" to "901", "UnitID" to "1", "URL" to url, "ThumbnailURL" to url, "ImageType2" to "", "ImageType3" to ""))
        shadowOf(list).receiveResult(camera, Activity.RESULT_OK, Intent().putExtra("PickedCount", 1))
        // Waits for both the thumbnail refresh and the keys/email dialog, since the two arrive
        // from separate steps.
        Steps.waitFor { list.app().vehicles[0].thumbnailURL == url && ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = alert()
        dialog.findViewById<RadioButton>(R.id.keysYesButton)!!.performClick()
        // A yes here makes the positive button email the client's stored address, as the
        // unit_emails row shows.
        dialog.findViewById<RadioButton>(R.id.emailYesButton)!!.performClick()
        Steps.waitFor { vehicle(1)["Keys"] == "Keys Present" }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Steps.waitFor { Backend.table("unit_emails").isNotEmpty() }
        assertEquals(mapOf("UnitID" to "1", "Recipient" to "client@example.com"), Backend.table("unit_emails")[0])
    }

    @Test
    fun aKeysAnswerFailingAfterTheDialogHasClosedEndsQuietly() {
        val list = openList("staff", "staff123", camera = true)
        list.row(0).thumbnailImageView.performClick()
        shadowOf(list).receiveResult(shadowOf(list).nextStartedActivity, Activity.RESULT_OK, Intent().putExtra("PickedCount", 1))
        Steps.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The VehicleDialog fragment is fetched so it can be dismissed directly while the keys
        // save is still running.
        val dialog = list.supportFragmentManager.fragments.first { it is VehicleDialog } as VehicleDialog
        // The keys answer is sent and the dialog dismissed before the save returns; settle lets
        // the late result arrive after the dialog is gone, and noCrash fails the test if handling
        // it throws.
        Steps.noCrash {
            Steps.standInStopped {
                alert().findViewById<RadioButton>(R.id.keysYesButton)!!.performClick()
                dialog.dismiss()
                Steps.settle()
            }
        }
    }

    @Test
    fun roleDefaults() {
        // A client starts on all terminals and statuses and sees only its company's vehicles; it can't add any.
        val list = openList("client", "client123")
        // A client sees six lots across all terminals and statuses, more than the two staff see
        // under their defaults.
        assertEquals(listOf("L10001", "L10002", "L10003", "L10005", "L10007", "L10008"), list.lots())
        assertEquals(listOf("ALL", "ALL"), listOf(spinnerLabel(list, R.id.terminalSpinner), spinnerLabel(list, R.id.statusSpinner)))
        assertEquals(View.GONE, list.findViewById<View>(R.id.addNewButton).visibility)
        // Clients do not see the location part of each row.
        assertEquals(View.GONE, list.row(0).locationLayout.visibility)
        // A Dispatcher starts on its own terminal and the New status (listFiltersAndSavesThem).
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")  // a phone's screen: Robolectric's default one holds no whole row
    fun scrollingToTheEndLoadsTheNextPage() {
        val rows = Backend.table("vehicles")
        // Copies of vehicle 1 get IDs and lots 100..309 (P100..P309); each is a new LinkedHashMap,
        // so editing a copy leaves vehicle 1 unchanged.
        repeat(210) { rows.add(LinkedHashMap(vehicle(1)).apply { put("ID", "${100 + it}"); put("LotNumber", "P${100 + it}") }) }
        val list = openList("staff", "staff123")
        // The copies share vehicle 1's terminal and status, so they pass the staff filters: 2
        // seeded rows + 210 copies = 212 in total, of which the first page holds 200.
        assertEquals(200, list.lots().size)
        assertEquals(212, list.app().vehiclesTotal)
        // Scrolling to row 199, the last one loaded, triggers the request for the next page.
        list.row(199)
        Steps.waitFor { list.lots().size == 212 }
        // The last copy is P309, since 100 + 209 = 309.
        assertEquals(listOf("P307", "P308", "P309"), list.lots().takeLast(3))
        assertEquals("P309", list.row(211).lotNumberLabel.text.toString())
    }

    @Test
    fun recreatedWhileAPageLoads() {
        val main = Steps.loggedIn("staff", "staff123")
        main.findViewById<View>(R.id.vehicleView).performClick()
        // buildActivity only prepares the controller; the activity is created by setup inside
        // noCrash.
        val screen = Robolectric.buildActivity(VehiclesActivity::class.java, shadowOf(main).nextStartedActivity)
        Steps.noCrash {
            // e.g. the display settings change: the screen is made anew while its first page loads.
            synchronized(Backend::class.java) { screen.setup().recreate() }
            // The rows checked belong to the recreated activity, which still gets the first page.
            Steps.waitFor { screen.get().lots() == listOf("L10001", "L10002") }
            Steps.settle()
        }
    }

    @Test
    fun endedSessionLogsOutAndFailedCallSaysNotAccessible() {
        val list = openList("staff", "staff123")
        // A call the server can't read fails: the message, then an empty list.
        list.findViewById<EditText>(R.id.searchText).setText("\u0001")
        list.findViewById<EditText>(R.id.searchText).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        Steps.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("CargoLoop system is not accessible.", alert().message())
        // Dismissing the message leaves the list empty instead of showing the earlier rows.
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Steps.settle(100)
        assertEquals(0, list.findViewById<RecyclerView>(R.id.vehicleView).adapter!!.itemCount)

        // Clearing sessions makes the next search come from a logged-out user.
        Backend.reload()
        list.findViewById<EditText>(R.id.searchText).setText("")
        list.findViewById<EditText>(R.id.searchText).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // A call made without a session finishes the list and clears the app's user.
        Steps.waitFor { list.isFinishing }
        assertEquals(null, list.app().user)
    }
}
