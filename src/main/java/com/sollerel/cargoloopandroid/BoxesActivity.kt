/*
 * Shows a paged, filterable list of boxes that lives in the application object, with a keyword
 * field and terminal and status spinners as filters. onCreate binds the adapter to that shared
 * list, restores the last filter with setFilter and loads the first page with getBoxes; the scroll
 * listener then asks getBoxes for each next page. getBoxes reads the filter from the views, stores
 * it in the application object and in preferences, and appends the server's rows to the list. Each
 * spinner's tag holds the last position applied, so only a real user change reloads the list.
 * onActivityResult handles returns from the box screen, the camera and the scanner.
 */
package com.sollerel.cargoloopandroid

import adapters.BoxesAdapter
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
import classlib.IBox
import classlib.IBoxView
import classlib.ITerminal
import classlib.IVehicleEmail
import classlib.IVehicleImage
import classlib.IVehicleStatus
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class BoxesActivity : AppCompatActivity(), InfoDialog.InfoDialogListener, VehicleNewDialog.VehicleNewDialogListener, VehicleDialog.VehicleDialogListener
{
    // Application object holding the user, cookie, box list, total row count and saved filter that
    // this screen reads and writes.
    private lateinit var app: CargoLoop
    // Set as soon as getBoxes starts and cleared when its coroutine ends, so the scroll listener
    // does not start a second page load.
    private var isLoading: Boolean = false
    // Id and list position of the last clicked row, kept so onActivityResult can refresh that row
    // and fetch that box after the camera returns.
    private var boxID: Int = 0
    private var boxIndex: Int = 0
    // Id from the new-box dialog, read back when the camera started for that box returns.
    private var newBoxID: Int? = null
    // Spinner positions index straight into these two lists, so they must stay in the same order
    // as the spinner adapters built from them.
    lateinit var terminals: ArrayList<ITerminal>
    lateinit var statuses: ArrayList<IVehicleStatus>
    private val scope = MainScope()
    // The running getBoxes coroutine. A new request cancels it, so a reload never gets the rows
    // of the previous filter appended.
    private var loadJob: Job? = null

    // On finger-up outside the focused text field's on-screen area, hides the keyboard, then still
    // passes the event on so the touched view gets it.
    override fun dispatchTouchEvent(event: MotionEvent) : Boolean
    {
        if (event.action == MotionEvent.ACTION_UP) {
            val v = currentFocus
            if (v is EditText) {
                val r = Rect()
                v.getGlobalVisibleRect(r)
                if (!r.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    hideKeyboard(v)
                }
            }
        }
        return super.dispatchTouchEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_boxes)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The progress fragment starts hidden and is shown only while a request runs; the layout
        // must contain it or the !! throws.
        supportFragmentManager.beginTransaction().hide(supportFragmentManager.findFragmentById(R.id.progressFragment)!!).commit()
        findViewById<EditText>(R.id.searchText).clearFocus()

        app = applicationContext as CargoLoop
        terminals = app.getTerminals()
        statuses = app.getVehicleStatuses()

        findViewById<ImageView>(R.id.homeButton).setOnClickListener { view ->
            finish()
        }

        // The add button is shown only when there is more than one terminal and the role is not
        // Client, Sub-client or Agent.
        if (terminals.size == 1)
        {
            findViewById<ImageView>(R.id.addNewButton).visibility = View.GONE
        }
        else
        {
            if ((app.user!!.role =="Client")||(app.user!!.role =="Sub-client"))
            {
                findViewById<ImageView>(R.id.addNewButton).visibility = View.GONE
            }
            else
            {
                if ((app.user!!.role =="Agent"))
                {
                    findViewById<ImageView>(R.id.addNewButton).visibility = View.GONE
                }
                else
                {
                    findViewById<ImageView>(R.id.addNewButton).setOnClickListener { view ->
                        val dialog = VehicleNewDialog("Box")
                        dialog.show(supportFragmentManager, null)
                    }
                }
            }
        }

        // Without any camera the scan button is removed, because scanning needs ScanActivity.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            findViewById<ImageView>(R.id.scanVinButton).setOnClickListener { view ->
                val intent = Intent(this, ScanActivity::class.java)
                startActivityForResult(intent, REQUEST_CODE_SCAN)
            }
        } else {
            findViewById<ImageView>(R.id.scanVinButton).visibility = View.GONE
        }

        findViewById<EditText>(R.id.searchText).setOnEditorActionListener { v, actionID, _ ->
            if (actionID == EditorInfo.IME_ACTION_SEARCH) {
                hideKeyboard(findViewById<EditText>(R.id.searchText))
                reloadBoxTableView()
                true
            } else {
                false
            }
        }

        val terminalList = terminals.map { it.name }
        val terminalAdapter = ArrayAdapter(this, R.layout.spinner_item, terminalList)
        terminalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        findViewById<Spinner>(R.id.terminalSpinner).adapter = terminalAdapter
        findViewById<Spinner>(R.id.terminalSpinner).onItemSelectedListener = spinnerOnItemSelectedListener

        val statusList = statuses.map { it.name }
        val statusAdapter = ArrayAdapter(this, R.layout.spinner_item, statusList)
        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        findViewById<Spinner>(R.id.statusSpinner).adapter = statusAdapter
        findViewById<Spinner>(R.id.statusSpinner).onItemSelectedListener = spinnerOnItemSelectedListener

        // The list is kept in the application object, so it is emptied here to start each visit
        // with a first-page load; the adapter is bound to this same list, so every later change
        // must be followed by a notify call.
        app.boxes.clear()
        app.boxesTotal = 0
        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        findViewById<RecyclerView>(R.id.boxView).addItemDecoration(dividerItemDecoration)
        var boxesAdapter = BoxesAdapter(this, app.boxes)
        findViewById<RecyclerView>(R.id.boxView).adapter = boxesAdapter
        boxesAdapter.setOnItemClickListener(boxViewOnItemClickListener)
        // Loads the next page once the last loaded item is fully visible
        findViewById<RecyclerView>(R.id.boxView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Loads more only when no load is running, more rows exist on the server, and the
                // last loaded row is fully visible; for example, with 200 of 450 rows loaded,
                // reaching row 199 requests the next page.
                if (!isLoading) {
                    if (app.boxes.size < app.boxesTotal) {
                        val linearLayoutManager = findViewById<RecyclerView>(R.id.boxView).layoutManager as LinearLayoutManager
                        if (linearLayoutManager.findLastCompletelyVisibleItemPosition() == app.boxes.size - 1) {
                            getBoxes()
                        }
                    }
                }
            }
        })

        // setFilter sets each spinner's tag to its selection, so the selection callback does not
        // reload; this explicit call does the first load.
        setFilter()
        getBoxes()
    }

    override fun onDestroy()
    {
        super.onDestroy()
        scope.cancel()
    }

    override fun onStart()
    {
        super.onStart()

        // Records this screen's class name under "LastOpenedView" each time it becomes visible.
        val preferences = PreferenceManager.getDefaultSharedPreferences(app)
        preferences.edit().putString("LastOpenedView", this.localClassName).apply()
    }

    private fun setFilter()
    {
        // An empty saved keyword means none was saved, so the field is left as it is.
        if (app.boxesVIN != "") {
            findViewById<EditText>(R.id.searchText).setText(app.boxesVIN)
        }

        // The terminal is chosen in order: the saved one, then the user's own terminal for
        // Dispatcher and Loader, then the entry whose id is null; if none matches, the first entry
        // is used.
        var terminalIndex = -1
        if (app.boxesTerminalID != null) {
            terminalIndex = terminals.indexOfFirst { it.id == app.boxesTerminalID }
        } else if (((app.user!!.role == "Dispatcher") || (app.user!!.role == "Loader")) && (app.user!!.terminalID != null)) {
            terminalIndex = terminals.indexOfFirst { it.id == app.user!!.terminalID }
        } else {
            terminalIndex = terminals.indexOfFirst { it.id == null }
        }
        if (terminalIndex == -1) {
            terminalIndex = 0
        }
        // The tag is set to the same position before setSelection, so onItemSelected sees no
        // change and does not start a reload.
        findViewById<Spinner>(R.id.terminalSpinner).tag = terminalIndex
        findViewById<Spinner>(R.id.terminalSpinner).setSelection(terminalIndex)

        // The status is chosen in order: the saved code, then TRM for Loader, ALL for Client,
        // Sub-client and Agent, and NEW for the other roles; if no code matches, the first entry
        // is used.
        var statusIndex = -1
        if (app.boxesStatus != "") {
            statusIndex = statuses.indexOfFirst { it.code == app.boxesStatus }
        } else if (app.user!!.role == "Loader") {
            statusIndex = statuses.indexOfFirst { it.code == "TRM" }
        } else if ((app.user!!.role == "Client") || (app.user!!.role == "Sub-client") || (app.user!!.role == "Agent")) {
            statusIndex = statuses.indexOfFirst { it.code == "ALL" }
        } else {
            statusIndex = statuses.indexOfFirst { it.code == "NEW" }
        }
        if (statusIndex == -1) {
            statusIndex = 0
        }
        findViewById<Spinner>(R.id.statusSpinner).tag = statusIndex
        findViewById<Spinner>(R.id.statusSpinner).setSelection(statusIndex)
    }

    // Requests one page for the current filter and appends it, or fills the list if it is empty.
    private fun getBoxes()
    {
        // Set before the coroutine starts so a scroll event in between cannot start a second
        // request.
        isLoading = true

        val vin = findViewById<EditText>(R.id.searchText).text.toString()
        val terminalID = terminals[findViewById<Spinner>(R.id.terminalSpinner).selectedItemPosition].id
        val status = statuses[findViewById<Spinner>(R.id.statusSpinner).selectedItemPosition].code
        // An empty list asks for rows 1 to 200; otherwise the range starts at the current row
        // count, so with 200 rows loaded it asks for 200 to 399.
        val startIndex = if (app.boxes.size != 0) app.boxes.size else 1
        val pageSize = 200

        // The filter is saved both in the application object, which setFilter reads on the next
        // visit, and in preferences.
        app.boxesVIN = vin
        app.boxesTerminalID = terminalID
        app.boxesStatus = status
        val preferences = PreferenceManager.getDefaultSharedPreferences(app)
        val editor = preferences.edit()
        editor.putString("BoxListVIN", vin)
        editor.putString("BoxListStatus", status)
        // A null terminal id cannot be stored with putInt, so the key is removed.
        if (terminalID != null) {
            editor.putInt("BoxListTerminalID", terminalID)
        } else {
            editor.remove("BoxListTerminalID")
        }
        editor.apply()

        loadJob?.cancel()
        loadJob = scope.launch {
            findViewById<TextView>(R.id.progressLabel).setText("Loading ...")
            supportFragmentManager.beginTransaction().show(supportFragmentManager.findFragmentById(R.id.progressFragment)!!).commit()
            val boxListGetResult = IBoxView.getList(status, terminalID, vin, startIndex, startIndex + pageSize - 1, app.cookie)
            supportFragmentManager.beginTransaction().hide(supportFragmentManager.findFragmentById(R.id.progressFragment)!!).commit()
            // logged false clears the user and closes the screen; logged null, which also covers a
            // null result, shows a message whose action empties the list.
            if (boxListGetResult?.logged == false) {
                app.user = null
                finish()
            } else if (boxListGetResult?.logged == null) {
                val dialog = InfoDialog(null, R.string.message_not_accessible)
                dialog.show(supportFragmentManager, TAG_NOT_ACCESSIBLE)
            } else {
                // An empty list means a first page, so the server's total row count is stored here
                // and drives the scroll listener's paging.
                if (app.boxes.size == 0) {
                    if (boxListGetResult.boxes != null) {
                        app.boxes.addAll(boxListGetResult.boxes!!)
                        findViewById<RecyclerView>(R.id.boxView).adapter!!.notifyDataSetChanged()
                    }
                    app.boxesTotal = boxListGetResult.totalRows
                } else {
                    if (boxListGetResult.boxes != null) {
                        val positionStart = app.boxes.size
                        app.boxes.addAll(boxListGetResult.boxes!!)
                        findViewById<RecyclerView>(R.id.boxView).adapter!!.notifyItemRangeInserted(positionStart, boxListGetResult.boxes!!.size)
                    } else {
                        app.boxesTotal = app.boxes.size
                    }
                }
            }

            isLoading = false
        }
    }

    // Emptying the list and zeroing the total makes getBoxes ask from row 1 and take its
    // first-page branch.
    private fun reloadBoxTableView()
    {
        app.boxes.clear()
        app.boxesTotal = 0
        findViewById<RecyclerView>(R.id.boxView).adapter!!.notifyDataSetChanged()
        getBoxes()
    }

    private val boxViewOnItemClickListener = View.OnClickListener { v ->
        val itemHolder = v.tag as BoxesAdapter.BoxesItemHolder
        boxIndex = itemHolder.adapterPosition
        boxID = app.boxes[boxIndex].id!!
        if (v == itemHolder.thumbnailImageView) {
            // A thumbnail tap opens the camera only for roles other than Client, Sub-client and
            // Agent and only on devices with a camera; otherwise it does nothing.
            if ((app.user!!.role == "Client")||(app.user!!.role == "Sub-client")) { return@OnClickListener }
            if (app.user!!.role == "Agent") { return@OnClickListener }
            if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) { return@OnClickListener }

            val intent = Intent(this, CameraActivity::class.java)
            intent.putExtra("UnitID", boxID)
            intent.putExtra("UnitType", "Box")
            intent.putExtra("PickedType", "Image")
            // Client notes are passed only when they hold non-blank text.
            if (!app.boxes[boxIndex].clientNotes.isNullOrBlank()) {
                intent.putExtra("Notes", app.boxes[boxIndex].clientNotes)
            }
            startActivityForResult(intent, REQUEST_CODE_CAMERA)
        } else {
            // The box screen gets the current filter and row position; the keyword is trimmed
            // here.
            val status = statuses[findViewById<Spinner>(R.id.statusSpinner).selectedItemPosition].code
            val terminalID = terminals[findViewById<Spinner>(R.id.terminalSpinner).selectedItemPosition].id
            val vin = findViewById<EditText>(R.id.searchText).text.toString().trim()

            val intent = Intent(this, BoxActivity::class.java).apply {
                putExtra("Keyword", vin)
                putExtra("Status", status)
                if (terminalID != null) {
                    putExtra("TerminalID", terminalID)
                }
                putExtra("BoxIndex", boxIndex)
            }
            startActivityForResult(intent, REQUEST_CODE_BOX)
        }
    }

    private val spinnerOnItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            when (parent) {
                // Puts the code or short name into the spinner's own label view instead of the
                // full name the dropdown shows.
                findViewById<Spinner>(R.id.statusSpinner) -> {
                    findViewById<Spinner>(R.id.statusSpinner).findViewById<TextView>(R.id.itemLabel)?.setText(statuses[position].code)
                }
                findViewById<Spinner>(R.id.terminalSpinner) -> {
                    findViewById<Spinner>(R.id.terminalSpinner).findViewById<TextView>(R.id.itemLabel)?.setText(terminals[position].shortName)
                }
            }
            if (parent != null) {
                // Reloads only when the position differs from the tag, so selections made by code
                // that set the tag first do not load twice.
                if (parent.tag != position) {
                    parent.tag = position
                    reloadBoxTableView()
                }
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
            // Do nothing
        }
    }

    // Starts the camera for the newly created box; newBoxID keeps its id for the result handler.
    override fun onVehicleNewDialogAction(dialog: DialogFragment, newID: Int)
    {
        newBoxID = newID

        val intent = Intent(this, CameraActivity::class.java)
        intent.putExtra("UnitID", newID)
        intent.putExtra("UnitType", "Box")
        intent.putExtra("PickedType", "Image")
        startActivityForResult(intent, REQUEST_CODE_CAMERA_AFTER_BOX_NEW)
    }

    private fun sendEmail(recipient: String)
    {
        scope.launch {
            // Sets the label through the fragment's view, which must exist at this point or the !!
            // throws.
            supportFragmentManager.findFragmentById(R.id.progressFragment)!!.getView()?.findViewById<TextView>(R.id.progressLabel)!!.setText("Sending ...")
            supportFragmentManager.beginTransaction().show(supportFragmentManager.findFragmentById(R.id.progressFragment)!!).commit()
            val result = IVehicleEmail.send(boxID, recipient, app.cookie)
            supportFragmentManager.beginTransaction().hide(supportFragmentManager.findFragmentById(R.id.progressFragment)!!).commit()
            if (result?.logged == false) {
                app.user = null
                finish()
            } else if ((result?.logged == null) || (result?.sendEmailResult != true)) {
                val dialog = InfoDialog("Unable to send email.")
                dialog.show(supportFragmentManager, null)
            }
        }
    }

    override fun onVehicleDialogAction(dialog: DialogFragment, recipient: String?, keys: String?) {
        // Only the dialog shown after the camera sends email; the dialog shown after a new box
        // uses a different tag and is ignored here.
        if (dialog.tag == TAG_DIALOG_VEHICLE_AFTER_CAMERA) {
            if (recipient != null) {
                sendEmail(recipient)
            }
        }
    }

    override fun onInfoDialogAction(dialog: DialogFragment) {
        // After the not-accessible message, the list is emptied so no rows from an earlier filter
        // stay on screen.
        if (dialog.tag == TAG_NOT_ACCESSIBLE) {
            app.boxes.clear()
            app.boxesTotal = 0
            findViewById<RecyclerView>(R.id.boxView).adapter!!.notifyDataSetChanged()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_CODE_BOX) {
            // On return from the box screen every row is redrawn, whatever its result.
            findViewById<RecyclerView>(R.id.boxView).adapter!!.notifyDataSetChanged()
        } else if ((requestCode == REQUEST_CODE_CAMERA) && (resultCode == Activity.RESULT_OK)) {
            // The thumbnail is refreshed only when at least one image was picked, and it updates
            // just the row at boxIndex.
            val pickedCount = data!!.getIntExtra("PickedCount", 0)
            if (pickedCount > 0) {
                scope.launch {
                    val vehicleImageGetResult = IVehicleImage.getGeneralThumbnailURL(boxID, app.cookie)
                    if (vehicleImageGetResult?.logged == false) {
                        app.user = null
                        finish()
                    } else if (vehicleImageGetResult?.thumbnailURL != null) {
                        app.boxes[boxIndex].thumbnailURL = vehicleImageGetResult.thumbnailURL
                        findViewById<RecyclerView>(R.id.boxView).adapter!!.notifyItemRangeChanged(boxIndex, 1)
                    }
                }
            }
            // Runs separately from the thumbnail request, with no ordering between them; it shows
            // the dialog only when the box has a client email other than "TBD".
            scope.launch {
                val boxGetResult = IBox.get(boxID, app.cookie)
                val box = boxGetResult?.box
                if (box != null) {
                    if ((box.clientEmail != null) && (box.clientEmail != "TBD")) {
                        val dialog = VehicleDialog(null, box)
                        dialog.show(supportFragmentManager, TAG_DIALOG_VEHICLE_AFTER_CAMERA)
                    }
                }
            }
        } else if (requestCode == REQUEST_CODE_CAMERA_AFTER_BOX_NEW) {
            // Handled whatever the camera's result: shows the dialog for a box built from newBoxID
            // with a "TBD" email, then resets the filter and reloads.
            val box = IBox()
            box.id = newBoxID!!
            box.clientEmail = "TBD"
            val dialog = VehicleDialog(null, box)
            dialog.show(supportFragmentManager, TAG_DIALOG_VEHICLE_AFTER_BOX_NEW)

            findViewById<EditText>(R.id.searchText).setText("")
            terminals.indexOfFirst{ it.name == "All" }.also { terminalIndex ->
                findViewById<Spinner>(R.id.terminalSpinner).tag = terminalIndex
                findViewById<Spinner>(R.id.terminalSpinner).setSelection(terminalIndex)
            }
            // The status falls back to the first entry when PND is missing.
            statuses.indexOfFirst{ it.code == "PND" }.also { statusIndex ->
                findViewById<Spinner>(R.id.statusSpinner).tag = if (statusIndex != -1) statusIndex else 0
                findViewById<Spinner>(R.id.statusSpinner).setSelection(if (statusIndex != -1) statusIndex else 0)
            }
            reloadBoxTableView()
        } else if ((requestCode == REQUEST_CODE_SCAN) && (resultCode == Activity.RESULT_OK)) {
            // The scanned VIN becomes the keyword and the other filters are widened to "All" and
            // ALL before reloading.
            val vin = data!!.getStringExtra("VIN")!!
            findViewById<EditText>(R.id.searchText).setText(vin)
            terminals.indexOfFirst{ it.name == "All" }.also { terminalIndex ->
                findViewById<Spinner>(R.id.terminalSpinner).tag = terminalIndex
                findViewById<Spinner>(R.id.terminalSpinner).setSelection(terminalIndex)
            }
            statuses.indexOfFirst{ it.code == "ALL" }.also { statusIndex ->
                findViewById<Spinner>(R.id.statusSpinner).tag = statusIndex
                findViewById<Spinner>(R.id.statusSpinner).setSelection(statusIndex)
            }
            reloadBoxTableView()
        }
    }

    private fun hideKeyboard(view: View)
    {
        view.clearFocus()
        (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    companion object
    {
        // Dialog tags are strings and request codes are ints, so TAG_DIALOG_VEHICLE_AFTER_BOX_NEW
        // and REQUEST_CODE_SCAN share the value 3 without clashing.
        private const val TAG_NOT_ACCESSIBLE = "1"
        private const val TAG_DIALOG_VEHICLE_AFTER_CAMERA = "2"
        private const val REQUEST_CODE_SCAN = 3
        private const val TAG_DIALOG_VEHICLE_AFTER_BOX_NEW = "3"
        private const val REQUEST_CODE_BOX = 1
        private const val REQUEST_CODE_CAMERA_AFTER_BOX_NEW = 4
        private const val REQUEST_CODE_CAMERA = 2
    }
}
