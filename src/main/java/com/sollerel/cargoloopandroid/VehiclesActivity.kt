/*
 * Shows a paged list of vehicles filtered by a VIN search text, a terminal spinner and a status
 * spinner. The filter is copied into fields on the application object and into shared preferences.
 * getVehicles fetches one page in a MainScope coroutine and appends it to app.vehicles, which is
 * the same list the VehiclesAdapter displays. Scrolling to the last row fetches the next page. Any
 * filter change goes through reloadVehicleTableView, which cancels the running load, empties the
 * list and starts again from the first page. Camera, VIN-scan and new-vehicle flows come back
 * through onActivityResult by request code, and dialog callbacks are told apart by fragment tag.
 */
package com.sollerel.cargoloopandroid

import adapters.VehiclesAdapter
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import classlib.IVehicle
import classlib.ITerminal
import classlib.IVehicleEmail
import classlib.IVehicleImage
import classlib.IVehicleStatus
import classlib.IVehicleView
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Acts as the listener for its three dialog types; each callback branches on the tag the dialog
 * was shown with.
 */
class VehiclesActivity : AppCompatActivity(),
    InfoDialog.InfoDialogListener,
    VehicleNewDialog.VehicleNewDialogListener,
    VehicleDialog.VehicleDialogListener {

    /**
     * The request codes let onActivityResult tell the started activities apart. The tags let
     * onInfoDialogAction and onVehicleDialogAction tell which dialog answered.
     */
    companion object {
        private const val REQUEST_CODE_VEHICLE = 1
        private const val REQUEST_CODE_CAMERA = 2
        private const val REQUEST_CODE_SCAN = 3
        private const val REQUEST_CODE_CAMERA_AFTER_VEHICLE_NEW = 4

        private const val TAG_NOT_ACCESSIBLE = "1"
        private const val TAG_DIALOG_VEHICLE_AFTER_CAMERA = "2"
        private const val TAG_DIALOG_VEHICLE_AFTER_VEHICLE_NEW = "3"
    }

    private lateinit var app: CargoLoop
    private lateinit var terminals: ArrayList<ITerminal>
    private lateinit var statuses: ArrayList<IVehicleStatus>
    /**
     * Set by onVehicleNewDialogAction and read with !! in newVehicleComplete, so it must be set
     * before that runs.
     */
    private var newVehicleID: Int? = null
    /**
     * True from the start of getVehicles until its coroutine finishes. While it is true the scroll
     * listener asks for no further page.
     */
    private var isLoading = false
    /**
     * Position and id of the row last tapped, set by the item click listener. The camera result
     * and sendEmail use them after the other activity returns.
     */
    private var vehicleIndex = 0
    private var vehicleID = 0
    private val scope = MainScope()
    /**
     * The last page load started; reloadVehicleTableView cancels it before clearing the list.
     */
    private var loadJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_vehicles)

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        // The progress fragment starts hidden and is only shown while a server request runs.
        supportFragmentManager.beginTransaction().hide(supportFragmentManager.findFragmentById(R.id.progressFragment)!!).commit() //hiding progress

        findViewById<EditText>(R.id.searchText).clearFocus()

        // Both spinners are built from these lists in the same order, so spinner position i always
        // maps to terminals[i] or statuses[i].
        app = applicationContext as CargoLoop
        terminals = app.getTerminals()
        statuses = app.getVehicleStatuses()

        findViewById<ImageView>(R.id.homeButton).setOnClickListener {
            finish()
        }
        val addNewButton = findViewById<ImageView>(R.id.addNewButton)
        // The first matching branch wins. With exactly one terminal the add button is hidden
        // whatever the role, and only roles other than the three listed get a click listener.
        when {
            terminals.size == 1 -> {
                addNewButton.visibility = View.GONE
            }
            app.user!!.role == "Client" -> {
                addNewButton.visibility = View.GONE
            }
            app.user!!.role == "Sub-client" -> {
                addNewButton.visibility = View.GONE
            }
            app.user!!.role == "Agent" -> {
                addNewButton.visibility = View.GONE
            }
            else -> {
                addNewButton.setOnClickListener {
                    val dialog = VehicleNewDialog("Vehicle")
                    dialog.show(supportFragmentManager, null)
                }
            }
        }
        // Without any camera the scan button is removed instead of being wired up.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            findViewById<ImageView>(R.id.scanVinButton).setOnClickListener {
                val intent = Intent(this, ScanActivity::class.java)
                startActivityForResult(intent, REQUEST_CODE_SCAN)
            }
        } else {
            findViewById<ImageView>(R.id.scanVinButton).visibility = View.GONE
        }
        // Only the search action is consumed: it hides the keyboard and reloads from the first
        // page. Other actions return false and keep their default handling.
        findViewById<EditText>(R.id.searchText).setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideKeyboard(findViewById(R.id.searchText))
                reloadVehicleTableView()
                return@setOnEditorActionListener true
            }
            false
        }
        var terminalList = arrayListOf<String>()
        terminalList.addAll(terminals.map { it.name })
        val terminalAdapter = ArrayAdapter(this, R.layout.spinner_item, terminalList)
        terminalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.terminalSpinner).adapter = terminalAdapter
        findViewById<Spinner>(R.id.terminalSpinner).onItemSelectedListener = spinnerOnItemSelectedListener
        val statusList = ArrayList(statuses.map { it.name })
        val statusAdapter = ArrayAdapter(this, R.layout.spinner_item, statusList)
        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.statusSpinner).adapter = statusAdapter
        findViewById<Spinner>(R.id.statusSpinner).onItemSelectedListener = spinnerOnItemSelectedListener
        // app.vehicles lives on the application object, so it is emptied before the adapter is
        // bound to it. A total of 0 keeps the scroll listener from paging until the first result
        // arrives.
        app.vehicles.clear()
        app.vehiclesTotal = 0

        val rvDividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        findViewById<RecyclerView>(R.id.vehicleView).addItemDecoration(rvDividerItemDecoration)
        val rvAdapter = VehiclesAdapter(this, app.vehicles)
        findViewById<RecyclerView>(R.id.vehicleView).adapter = rvAdapter
        rvAdapter.setOnItemClickListener(vehicleViewOnItemClickListener)
        findViewById<RecyclerView>(R.id.vehicleView).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            // Fetches the next page only when no load is running, fewer rows are held than the
            // server total, and the last fully visible row is the last row held. Example: 200 rows
            // held, total 450, last visible position 199 → getVehicles runs.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (isLoading) {
                    return
                }
                if (app.vehicles.size < app.vehiclesTotal) {
                    val layoutManager = findViewById<RecyclerView>(R.id.vehicleView).layoutManager as LinearLayoutManager
                    if (layoutManager.findLastCompletelyVisibleItemPosition() == app.vehicles.size - 1) {
                        getVehicles()
                    }
                }
            }
        })
        // setFilter must run first because getVehicles reads the spinner positions and search text
        // it sets.
        setFilter()
        getVehicles()
    }

    /**
     * Cancelling the scope stops any pending list load, email or thumbnail request, so none of
     * them touches views after the activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }

    /**
     * Restores the last filter from the app fields; where none is stored, it falls back to
     * role-based defaults. Each spinner's tag is set to the same index as its selection, so the
     * later onItemSelected call sees no change and does not trigger a second reload.
     */
    private fun setFilter() {
        if (app.vin != "") {
            findViewById<EditText>(R.id.searchText).setText(app.vin)
        }
        // Example: no stored terminal, and a Dispatcher whose terminalID is 5 → the index of the
        // terminal with id 5. Other users get the terminal whose id is null. An index of -1 from a
        // failed lookup becomes 0.
        var terminalIndex =
            if (app.terminalID != null) {
                terminals.indexOfFirst { it.id == app.terminalID }
            } else {
                when {
                    (app.user!!.role == "Dispatcher" || app.user!!.role == "Loader") && app.user!!.terminalID != null -> {
                        terminals.indexOfFirst { it.id == app.user!!.terminalID }
                    }
                    else -> {
                        terminals.indexOfFirst { it.id == null }
                    }
                }
            }
        if (terminalIndex == -1) {
            terminalIndex = 0
        }
        findViewById<Spinner>(R.id.terminalSpinner).tag = terminalIndex
        findViewById<Spinner>(R.id.terminalSpinner).setSelection(terminalIndex)
        // Without a stored status: Loader gets TRM, Client, Sub-client and Agent get ALL, and
        // everyone else gets NEW. A code missing from statuses falls back to index 0.
        var statusIndex = if (app.status != "") {
            statuses.indexOfFirst { it.code == app.status }
        } else {
            when (app.user!!.role) {
                "Loader" -> {
                    statuses.indexOfFirst { it.code == "TRM" }
                }
                "Client" -> {
                    statuses.indexOfFirst { it.code == "ALL" }
                }
                "Sub-client" -> {
                    statuses.indexOfFirst { it.code == "ALL" }
                }
                "Agent" -> {
                    statuses.indexOfFirst { it.code == "ALL" }
                }
                else -> {
                    statuses.indexOfFirst { it.code == "NEW" }
                }
            }
        }
        if (statusIndex == -1) {
            statusIndex = 0
        }
        findViewById<Spinner>(R.id.statusSpinner).tag = statusIndex
        findViewById<Spinner>(R.id.statusSpinner).setSelection(statusIndex)
    }

    /**
     * Reads the current filter, records it on the app object and in preferences, then requests the
     * next range of rows based on how many are already held.
     */
    private fun getVehicles() {
        isLoading = true

        val vin = findViewById<EditText>(R.id.searchText).text.trim().toString()
        val indexTerminal = findViewById<Spinner>(R.id.terminalSpinner).selectedItemPosition
        val terminalID = terminals[indexTerminal].id
        val indexStatus = findViewById<Spinner>(R.id.statusSpinner).selectedItemPosition
        val status = statuses[indexStatus].code
        app.vin = vin
        app.terminalID = terminalID
        app.status = status

        // The terminal key is removed when terminalID is null, because putInt cannot store a null.
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(app)
        val editor = sharedPreferences.edit()
        editor
            .putString("VehicleListVIN", vin)
            .putString("VehicleListStatus", status)
        if (terminalID != null) {
            editor.putInt("VehicleListTerminalID", terminalID)
        } else {
            editor.remove("VehicleListTerminalID")
        }
        editor.apply()

        // Worked ranges: with an empty list the request covers 1 to 200; with 200 rows held it
        // covers 200 to 399.
        val from = if (app.vehicles.size == 0) {
            1
        } else {
            app.vehicles.size
        }
        // a page holds 200 rows
        val to = from + 199
        // MainScope runs this on the main thread, so the view and fragment changes inside it
        // happen on the UI thread.
        loadJob = scope.launch {
            findViewById<TextView>(R.id.progressLabel).text = "Loading ..."
            supportFragmentManager.beginTransaction().show(supportFragmentManager.findFragmentById(R.id.progressFragment)!!)
                .commit() //calling progress

            val result = IVehicleView.getList(status, terminalID, vin, from, to, app.user!!.role, app.cookie)

            supportFragmentManager.beginTransaction().hide(supportFragmentManager.findFragmentById(R.id.progressFragment)!!)
                .commit() //hiding progress

            // Three outcomes. If logged is false, the session is dropped and the screen closes. If
            // the result or its logged flag is null, the not-accessible dialog is shown. Otherwise
            // the rows are added.
            if (result?.logged != null && result.logged == false) {
                app.user = null
                finish()
            } else if (result?.logged == null) {
                //unable to communicate with server
                val dialog = InfoDialog(null, R.string.message_not_accessible)
                dialog.show(supportFragmentManager, TAG_NOT_ACCESSIBLE)
            } else {
                // On the first page the whole list is redrawn and the server total is taken. On
                // later pages only the inserted range is announced. A later page with no vehicles
                // sets the total to the current size, which stops further paging.
                if (app.vehicles.size == 0) {
                    result.vehicles?.let {
                        app.vehicles.addAll(it)
                        findViewById<RecyclerView>(R.id.vehicleView).adapter!!.notifyDataSetChanged()
                    }
                    app.vehiclesTotal = result.totalRows
                } else {
                    if (result.vehicles != null) {
                        val startIndex = app.vehicles.size
                        app.vehicles.addAll(result.vehicles!!)
                        findViewById<RecyclerView>(R.id.vehicleView).adapter!!.notifyItemRangeInserted(
                            startIndex,
                            app.vehicles.size - startIndex
                        )
                    } else {
                        app.vehiclesTotal = app.vehicles.size
                    }
                }
            }
            isLoading = false
        }
    }

    /**
     * Resets the list and total before loading, so getVehicles computes the first page range
     * again.
     */
    private fun reloadVehicleTableView() {
        // A page still loading for the old filter would be added to the cleared list.
        loadJob?.cancel()
        app.vehicles.clear()
        app.vehiclesTotal = 0
        findViewById<RecyclerView>(R.id.vehicleView).adapter!!.notifyDataSetChanged()
        getVehicles()
    }

    /**
     * Opens a VehicleDialog for a placeholder vehicle carrying only the new id and the TBD email.
     * It then switches the filter to the All terminal and the PND status and reloads. The
     * AFTER_VEHICLE_NEW tag makes onVehicleDialogAction ignore that dialog's result.
     */
    private fun newVehicleComplete() {
        val vehicle = IVehicle()
        vehicle.id = newVehicleID!!
        vehicle.clientEmail = "TBD"

        val vehicleDialog = VehicleDialog(vehicle)
        vehicleDialog.show(supportFragmentManager, TAG_DIALOG_VEHICLE_AFTER_VEHICLE_NEW)

        findViewById<EditText>(R.id.searchText).setText("")
        val terminalIndex = terminals.indexOfFirst { it.name == "All" }
        findViewById<Spinner>(R.id.terminalSpinner).tag = terminalIndex
        findViewById<Spinner>(R.id.terminalSpinner).setSelection(terminalIndex)
        var statusIndex = statuses.indexOfFirst { it.code == "PND" }
        if (statusIndex == -1) {
            statusIndex = 0
        }
        findViewById<Spinner>(R.id.statusSpinner).tag = statusIndex
        findViewById<Spinner>(R.id.statusSpinner).setSelection(statusIndex)
        reloadVehicleTableView()
    }

    /**
     * When a camera exists, photos are taken first and newVehicleComplete runs on return.
     * Otherwise it runs at once.
     */
    override fun onVehicleNewDialogAction(dialog: DialogFragment, newID: Int) {
        newVehicleID = newID

        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            val intent = Intent(this, CameraActivity::class.java)
            intent.putExtra("UnitID", newID)
            intent.putExtra("UnitType", "Vehicle")
            intent.putExtra("PickedType", "Image")

            startActivityForResult(intent, REQUEST_CODE_CAMERA_AFTER_VEHICLE_NEW)
        } else {
            //access to device camera is not possible
            newVehicleComplete()
        }
    }

    /**
     * Emails the vehicle in vehicleID, the row last tapped. Success shows nothing. A null logged
     * flag, or a null or false send result, shows the failure message.
     */
    private fun sendEmail(recipient: String) {
        scope.launch {
            (supportFragmentManager.findFragmentById(R.id.progressFragment)!!.view?.findViewById<TextView>(R.id.progressLabel) as TextView).text =
                "Sending ..."
            supportFragmentManager.beginTransaction().show(supportFragmentManager.findFragmentById(R.id.progressFragment)!!)
                .commit() //calling progress

            val result = IVehicleEmail.send(vehicleID, recipient, app.cookie)
            supportFragmentManager.beginTransaction().hide(supportFragmentManager.findFragmentById(R.id.progressFragment)!!)
                .commit() //hiding progress

            val logged = result?.logged
            val sendEmailResult = result?.sendEmailResult

            if (logged != null && !logged) {
                app.user = null
                finish()
            } else if (logged == null || sendEmailResult == null || !sendEmailResult) {
                //unable to communicate with server
                val dialog = InfoDialog("Unable to send email.")
                dialog.show(supportFragmentManager, null)
            }
        }
    }

    /**
     * Only the dialog shown after the camera flow sends an email, and only when a recipient was
     * given; keys is not used here.
     */
    override fun onVehicleDialogAction(dialog: DialogFragment, recipient: String?, keys: String?) {
        when (dialog.tag) {
            TAG_DIALOG_VEHICLE_AFTER_CAMERA -> {
                if (recipient != null) {
                    sendEmail(recipient)
                }
            }
            else -> {
                //nothing to do
            }
        }
    }

    /**
     * Dismissing the not-accessible message leaves the list empty, with a total of 0.
     */
    override fun onInfoDialogAction(dialog: DialogFragment) {
        when (dialog.tag) {
            TAG_NOT_ACCESSIBLE -> {
                app.vehicles.clear()
                app.vehiclesTotal = 0
                findViewById<RecyclerView>(R.id.vehicleView).adapter!!.notifyDataSetChanged()
            }
        }
    }

    /**
     * Example: a scan returning RESULT_OK with a VIN reaches the last branch. Returning from the
     * new-vehicle camera reaches newVehicleComplete whatever the result code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Coming back from VehicleActivity only redraws the rows from app.vehicles; nothing is
        // fetched from the server.
        if (requestCode == REQUEST_CODE_VEHICLE) {
            (findViewById<RecyclerView>(R.id.vehicleView).adapter!!.notifyDataSetChanged())
            return
        } else if (requestCode == REQUEST_CODE_CAMERA && resultCode == Activity.RESULT_OK) {
            // When at least one picture was taken, the thumbnail URL of the tapped vehicle is
            // fetched and only that row is redrawn.
            val pickedCount = data!!.getIntExtra("PickedCount", 0)

            if (pickedCount > 0) {
                scope.launch {
                    val result = IVehicleImage.getGeneralThumbnailURL(vehicleID, app.cookie)
                    if (result?.logged != null && result.logged == false) {
                        app.user = null
                        finish()
                    } else if (result?.thumbnailURL != null) {
                        app.vehicles[vehicleIndex].thumbnailURL = result.thumbnailURL
                        findViewById<RecyclerView>(R.id.vehicleView).adapter!!.notifyItemRangeChanged(vehicleIndex, 1)
                    }
                }
            }
            //reload vehicle and offer sending email
            scope.launch {
                // This reload runs even when no picture was taken, independently of the thumbnail
                // request above.
                val result = IVehicle.get(vehicleID, app.user!!.role, app.cookie)
                if (result?.vehicle != null) {
                    val vehicle = result.vehicle!!
                    // The dialog is skipped only when keys equals one of the first two unitKeys
                    // and the client email is null or TBD. Any other case shows it.
                    if (vehicle.keys == null
                        || (vehicle.keys != IVehicle.unitKeys[0]
                            && vehicle.keys != IVehicle.unitKeys[1])
                        || (vehicle.clientEmail != null
                            && vehicle.clientEmail != "TBD")
                    ) {
                        val vehicleDialog = VehicleDialog(vehicle)
                        vehicleDialog.show(supportFragmentManager, TAG_DIALOG_VEHICLE_AFTER_CAMERA)
                    }
                }
            }
            return
        } else if (requestCode == REQUEST_CODE_CAMERA_AFTER_VEHICLE_NEW) {
            // Runs for any result code, so the placeholder dialog and filter reset follow the
            // camera even if it was cancelled.
            newVehicleComplete()
            return
        } else if (requestCode == REQUEST_CODE_SCAN && resultCode == Activity.RESULT_OK) {
            // The scanned VIN becomes the search text, with the All terminal and ALL status.
            // Setting each tag to the new index keeps onItemSelected from starting a second
            // reload.
            val vin = data!!.getStringExtra("VIN")!!

            findViewById<EditText>(R.id.searchText).setText(vin)
            val terminalIndex = terminals.indexOfFirst { it.name == "All" }
            findViewById<Spinner>(R.id.terminalSpinner).tag = terminalIndex
            findViewById<Spinner>(R.id.terminalSpinner).setSelection(terminalIndex)
            val statusIndex = statuses.indexOfFirst { it.code == "ALL" }
            findViewById<Spinner>(R.id.statusSpinner).tag = statusIndex
            findViewById<Spinner>(R.id.statusSpinner).setSelection(statusIndex)
            reloadVehicleTableView()
        }
    }

    /**
     * The clicked view's tag holds its row holder, which gives the row position and vehicle id. A
     * thumbnail click opens the camera for roles other than Client, Sub-client and Agent, when a
     * camera exists. Any other click opens VehicleActivity with the current filter and the row
     * index.
     */
    private val vehicleViewOnItemClickListener = View.OnClickListener {

        val holder = it.tag as VehiclesAdapter.VehiclesItemHolder
        vehicleIndex = holder.adapterPosition
        vehicleID = app.vehicles[vehicleIndex].id!!

        when (it) {
            holder.thumbnailImageView -> {

                when ((app.user!!.role)) {
                    "Client" -> {
                    }
                    "Sub-client" -> {
                    }
                    "Agent" -> {
                    }
                    else -> {
                        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                            val intent = Intent(this, CameraActivity::class.java)
                            intent.putExtra("UnitID", vehicleID)
                            intent.putExtra("UnitType", "Vehicle")
                            intent.putExtra("PickedType", "Image")

                            if (!app.vehicles[vehicleIndex].clientNotes.isNullOrBlank()) {
                                intent.putExtra("Notes", app.vehicles[vehicleIndex].clientNotes)
                            }

                            startActivityForResult(intent, REQUEST_CODE_CAMERA)
                        }
                    }
                }
            }
            else -> {
                val indexStatus = findViewById<Spinner>(R.id.statusSpinner).selectedItemPosition
                val status = statuses[indexStatus].code
                val indexTerminal = findViewById<Spinner>(R.id.terminalSpinner).selectedItemPosition
                val terminalID = terminals[indexTerminal].id
                val vin = findViewById<EditText>(R.id.searchText).text.trim().toString()

                val intent = Intent(this, VehicleActivity::class.java)
                intent.putExtra("Keyword", vin)
                intent.putExtra("Status", status)
                if (terminalID != null) {
                    intent.putExtra("TerminalID", terminalID)
                }
                intent.putExtra("VehicleIndex", vehicleIndex)
                startActivityForResult(intent, REQUEST_CODE_VEHICLE)
            }
        }
    }

    private val spinnerOnItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            /**
             * When user select value mark with number - save that value to tag property and retrieve it on next selection
             * if different load from server
             */
            if (parent == findViewById<Spinner>(R.id.statusSpinner)) {
                // The collapsed spinner shows the status code or the terminal short name instead
                // of the full name used in the drop-down. A selection restored with the screen is
                // reported before the spinner has laid out its label, which is then skipped.
                findViewById<Spinner>(R.id.statusSpinner).findViewById<TextView>(R.id.itemLabel)?.text =
                    statuses[position].code
            } else if (parent == findViewById<Spinner>(R.id.terminalSpinner)) {
                // The collapsed terminal spinner shows the short name, while the drop-down shows
                // the full name.
                findViewById<Spinner>(R.id.terminalSpinner).findViewById<TextView>(R.id.itemLabel)?.text =
                    terminals[position].shortName
            }

            // The tag holds the last position acted on. Example: tag 2 and position 2 → nothing
            // happens; position 3 → the tag becomes 3 and the list reloads. Code that calls
            // setSelection sets the tag first to avoid the reload.
            if (parent != null && parent.tag != position) {
                parent.tag = position

                reloadVehicleTableView()
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
        }
    }

    // clears focus and hides the keyboard when touching outside the focused EditText
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // On ACTION_UP outside the visible rectangle of the focused EditText, the keyboard is
        // hidden. The event is still passed on, so the touched view handles it as usual.
        if (event.action == MotionEvent.ACTION_UP) {
            val v = currentFocus
            if (v is EditText) {
                val outRect = Rect()
                v.getGlobalVisibleRect(outRect)
                if (!outRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    hideKeyboard(v)
                }
            }
        }
        return super.dispatchTouchEvent(event)
    }

    /**
     * Clearing focus first stops the EditText from taking focus again. The input manager is cast
     * with as?, so a missing service only skips the hide.
     */
    private fun hideKeyboard(view: View) {
        view.clearFocus()
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Records this screen's class name under LastOpenedView each time it becomes visible.
     */
    override fun onStart() {
        super.onStart()

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(app)
        val editor = sharedPreferences.edit()

        editor
            .putString("LastOpenedView", localClassName)
            .apply()
    }

}
