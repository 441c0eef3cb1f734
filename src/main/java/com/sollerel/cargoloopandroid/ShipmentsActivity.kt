package com.sollerel.cargoloopandroid

import adapters.ShipmentsAdapter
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
import classlib.IShipment
import classlib.IShipmentEmail
import classlib.IShipmentImage
import classlib.IShipmentStatus
import classlib.IShipmentView
import classlib.ITerminal
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Lists shipments (containers) from the server, filtered by the search text, terminal and status.
 * Rows are paged into app.shipments, which the adapter shows directly. The filter is saved to app
 * and to preferences on every request.
 */
class ShipmentsActivity : AppCompatActivity(), InfoDialog.InfoDialogListener, ShipmentDialog.ShipmentDialogListener
{
    private lateinit var app: CargoLoop
    // Keeps the scroll listener from starting another page request while one is running. It is set
    // in getShipments and cleared at the end of that request's coroutine.
    private var isLoading: Boolean = false
    private var shipmentID: Int = 0
    private var shipmentIndex: Int = 0
    lateinit var terminals: ArrayList<ITerminal>
    lateinit var statuses: ArrayList<IShipmentStatus>
    // MainScope runs on the main thread, so the coroutines below can touch views directly.
    private val scope = MainScope()
    // The running getShipments coroutine. A new request cancels it, so a reload never gets the
    // rows of the previous filter appended.
    private var loadJob: Job? = null

    // Hides the keyboard when a tap ends outside the focused EditText. The touch is still
    // dispatched as usual.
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
        setContentView(R.layout.activity_shipments)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The progress fragment starts hidden and is shown only while a request runs.
        supportFragmentManager.beginTransaction().hide(supportFragmentManager.findFragmentById(R.id.progressFragment)!!).commit()
        findViewById<EditText>(R.id.searchText).clearFocus()

        app = applicationContext as CargoLoop
        terminals = app.getTerminals()
        statuses = app.getShipmentStatuses()

        findViewById<ImageView>(R.id.homeButton).setOnClickListener { view ->
            finish()
        }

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
                reloadShipmentTableView()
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

        // Cleared in place because the adapter holds this same list. Every opening starts from the
        // first page.
        app.shipments.clear()
        app.shipmentsTotal = 0
        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        findViewById<RecyclerView>(R.id.shipmentView).addItemDecoration(dividerItemDecoration)
        var shipmentsAdapter = ShipmentsAdapter(this, app.shipments)
        findViewById<RecyclerView>(R.id.shipmentView).adapter = shipmentsAdapter
        shipmentsAdapter.setOnItemClickListener(shipmentViewOnItemClickListener)
        // Loads the next page once the last loaded item is fully visible
        findViewById<RecyclerView>(R.id.shipmentView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (!isLoading) {
                    if (app.shipments.size < app.shipmentsTotal) {
                        val linearLayoutManager = findViewById<RecyclerView>(R.id.shipmentView).layoutManager as LinearLayoutManager
                        if (linearLayoutManager.findLastCompletelyVisibleItemPosition() == app.shipments.size - 1) {
                            getShipments()
                        }
                    }
                }
            }
        })

        // setFilter runs first so that the first request uses the restored filter.
        setFilter()
        getShipments()
    }

    override fun onDestroy()
    {
        super.onDestroy()
        scope.cancel()
    }

    override fun onStart()
    {
        super.onStart()

        // Records this screen as the last opened one each time it becomes visible.
        val preferences = PreferenceManager.getDefaultSharedPreferences(app)
        preferences.edit().putString("LastOpenedView", this.localClassName).apply()
    }

    private fun setFilter()
    {
        if (app.shipmentsVIN != "") {
            findViewById<EditText>(R.id.searchText).setText(app.shipmentsVIN)
        }

        // Terminal choice order: the saved filter, then the user's own terminal for Dispatcher and
        // Loader, then the entry with a null id. If none match, index 0 is used.
        var terminalIndex = -1
        if (app.shipmentsTerminalID != null) {
            terminalIndex = terminals.indexOfFirst { it.id == app.shipmentsTerminalID }
        } else if (((app.user!!.role == "Dispatcher") || (app.user!!.role == "Loader")) && (app.user!!.terminalID != null)) {
            terminalIndex = terminals.indexOfFirst { it.id == app.user!!.terminalID }
        } else {
            terminalIndex = terminals.indexOfFirst { it.id == null }
        }
        if (terminalIndex == -1) {
            terminalIndex = 0
        }
        // The tag is set before setSelection. When the spinner reports this selection, the
        // listener sees no change and does not reload a second time.
        findViewById<Spinner>(R.id.terminalSpinner).tag = terminalIndex
        findViewById<Spinner>(R.id.terminalSpinner).setSelection(terminalIndex)

        // When no saved status applies, the default depends on role: ALL for client roles and
        // Agent, BKD (containers still to load) for others. If none match, index 0 is used.
        var statusIndex = -1
        if (app.shipmentsStatus != "") {
            statusIndex = statuses.indexOfFirst { it.code == app.shipmentsStatus }
        } else if ((app.user!!.role == "Client") || (app.user!!.role == "Sub-client") || (app.user!!.role == "Agent")) {
            statusIndex = statuses.indexOfFirst { it.code == "ALL" }
        } else {
            statusIndex = statuses.indexOfFirst { it.code == "BKD" }
        }
        if (statusIndex == -1) {
            statusIndex = 0
        }
        findViewById<Spinner>(R.id.statusSpinner).tag = statusIndex
        findViewById<Spinner>(R.id.statusSpinner).setSelection(statusIndex)
    }

    private fun getShipments()
    {
        isLoading = true

        val vin = findViewById<EditText>(R.id.searchText).text.toString()
        // A null terminal id means no terminal filter. In preferences it is stored by removing the
        // key.
        val terminalID = terminals[findViewById<Spinner>(R.id.terminalSpinner).selectedItemPosition].id
        val status = statuses[findViewById<Spinner>(R.id.statusSpinner).selectedItemPosition].code
        // The first request asks for rows 1..200. After that the start is the loaded count, e.g.
        // with 200 loaded the range is 200..399.
        val startIndex = if (app.shipments.size != 0) app.shipments.size else 1
        val pageSize = 200

        // Saved before the request, so the filter is restored next time even if the request fails.
        app.shipmentsVIN = vin
        app.shipmentsTerminalID = terminalID
        app.shipmentsStatus = status
        val preferences = PreferenceManager.getDefaultSharedPreferences(app)
        val editor = preferences.edit()
        editor.putString("ShipmentListVIN", vin)
        editor.putString("ShipmentListStatus", status)
        if (terminalID != null) {
            editor.putInt("ShipmentListTerminalID", terminalID)
        } else {
            editor.remove("ShipmentListTerminalID")
        }
        editor.apply()

        loadJob?.cancel()
        loadJob = scope.launch {
            findViewById<TextView>(R.id.progressLabel).setText("Loading ...")
            supportFragmentManager.beginTransaction().show(supportFragmentManager.findFragmentById(R.id.progressFragment)!!).commit()
            val shipmentListGetResult = IShipmentView.getList(status, terminalID, vin, startIndex, startIndex + pageSize - 1, app.cookie)
            supportFragmentManager.beginTransaction().hide(supportFragmentManager.findFragmentById(R.id.progressFragment)!!).commit()
            // logged false means the session is gone: the user is cleared and the screen closes. A
            // null result or null flag shows the not-accessible dialog, whose confirmation empties
            // the list.
            if (shipmentListGetResult?.logged == false) {
                app.user = null
                finish()
            } else if (shipmentListGetResult?.logged == null) {
                val dialog = InfoDialog(null, R.string.message_not_accessible)
                dialog.show(supportFragmentManager, TAG_NOT_ACCESSIBLE)
            } else {
                // The first page sets shipmentsTotal from totalRows. On later pages, null shipments
                // caps the total at the loaded count, so the scroll listener stops asking.
                if (app.shipments.size == 0) {
                    if (shipmentListGetResult.shipments != null) {
                        app.shipments.addAll(shipmentListGetResult.shipments!!)
                        findViewById<RecyclerView>(R.id.shipmentView).adapter!!.notifyDataSetChanged()
                    }
                    app.shipmentsTotal = shipmentListGetResult.totalRows
                } else {
                    if (shipmentListGetResult.shipments != null) {
                        val positionStart = app.shipments.size
                        app.shipments.addAll(shipmentListGetResult.shipments!!)
                        findViewById<RecyclerView>(R.id.shipmentView).adapter!!.notifyItemRangeInserted(positionStart, shipmentListGetResult.shipments!!.size)
                    } else {
                        app.shipmentsTotal = app.shipments.size
                    }
                }
            }

            isLoading = false
        }
    }

    private fun reloadShipmentTableView()
    {
        app.shipments.clear()
        app.shipmentsTotal = 0
        findViewById<RecyclerView>(R.id.shipmentView).adapter!!.notifyDataSetChanged()
        getShipments()
    }

    // A thumbnail tap opens the container camera, but only for non-client, non-Agent roles on
    // devices with a camera. Any other tap opens ShipmentActivity with the current filter.
    private val shipmentViewOnItemClickListener = View.OnClickListener { v ->
        val itemHolder = v.tag as ShipmentsAdapter.ShipmentsItemHolder
        shipmentIndex = itemHolder.adapterPosition
        // shipmentIndex and shipmentID are kept for onActivityResult.
        shipmentID = app.shipments[shipmentIndex].id!!
        if (v == itemHolder.thumbnailImageView) {
            if ((app.user!!.role == "Client")||(app.user!!.role == "Sub-client")) { return@OnClickListener }
            if (app.user!!.role == "Agent") { return@OnClickListener }
            if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) { return@OnClickListener }

            val intent = Intent(this, CameraActivity::class.java)
            intent.putExtra("UnitID", shipmentID)
            intent.putExtra("UnitType", "Shipment")
            intent.putExtra("PickedType", "Image")
            if (!app.shipments[shipmentIndex].loadingInstructions.isNullOrBlank()) {
                intent.putExtra("Notes", app.shipments[shipmentIndex].loadingInstructions)
            }
            startActivityForResult(intent, REQUEST_CODE_CAMERA)
        } else {
            val status = statuses[findViewById<Spinner>(R.id.statusSpinner).selectedItemPosition].code
            val terminalID = terminals[findViewById<Spinner>(R.id.terminalSpinner).selectedItemPosition].id
            val vin = findViewById<EditText>(R.id.searchText).text.toString().trim()

            val intent = Intent(this, ShipmentActivity::class.java).apply {
                putExtra("Keyword", vin)
                putExtra("Status", status)
                if (terminalID != null) {
                    putExtra("TerminalID", terminalID)
                }
                // Position of the tapped row in app.shipments.
                putExtra("ShipmentIndex", shipmentIndex)
            }
            startActivityForResult(intent, REQUEST_CODE_SHIPMENT)
        }
    }

    // Updates the collapsed spinner label. Reloads only when the position differs from the tag, so
    // setFilter and the result handlers can select without a second reload.
    private val spinnerOnItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            when (parent) {
                findViewById<Spinner>(R.id.statusSpinner) -> {
                    findViewById<Spinner>(R.id.statusSpinner).findViewById<TextView>(R.id.itemLabel)?.setText(statuses[position].code)
                }
                findViewById<Spinner>(R.id.terminalSpinner) -> {
                    findViewById<Spinner>(R.id.terminalSpinner).findViewById<TextView>(R.id.itemLabel)?.setText(terminals[position].shortName)
                }
            }
            if (parent != null) {
                if (parent.tag != position) {
                    parent.tag = position
                    reloadShipmentTableView()
                }
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
            // Do nothing
        }
    }

    private fun sendEmail(recipient: String)
    {
        scope.launch {
            // progressLabel is looked up inside the progress fragment's own view.
            supportFragmentManager.findFragmentById(R.id.progressFragment)!!.getView()?.findViewById<TextView>(R.id.progressLabel)!!.setText("Sending ...")
            supportFragmentManager.beginTransaction().show(supportFragmentManager.findFragmentById(R.id.progressFragment)!!).commit()
            val result = IShipmentEmail.send(shipmentID, recipient, app.cookie)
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

    override fun onShipmentDialogAction(dialog: DialogFragment?, recipient: String?) {
        if (recipient != null) {
            sendEmail(recipient)
        }
    }

    override fun onInfoDialogAction(dialog: DialogFragment) {
        if (dialog.tag == TAG_NOT_ACCESSIBLE) {
            app.shipments.clear()
            app.shipmentsTotal = 0
            findViewById<RecyclerView>(R.id.shipmentView).adapter!!.notifyDataSetChanged()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)

        // ShipmentActivity may have changed app.shipments, so all rows are redrawn.
        if (requestCode == REQUEST_CODE_SHIPMENT) {
            findViewById<RecyclerView>(R.id.shipmentView).adapter!!.notifyDataSetChanged()
        } else if ((requestCode == REQUEST_CODE_CAMERA) && (resultCode == Activity.RESULT_OK)) {
            // A PickedCount of 0 skips the thumbnail refresh. The email offer below still runs.
            val pickedCount = data!!.getIntExtra("PickedCount", 0)
            if (pickedCount > 0) {
                scope.launch {
                    val shipmentImageGetResult = IShipmentImage.getGeneralThumbnailURL(shipmentID, app.cookie)
                    if (shipmentImageGetResult?.logged == false) {
                        app.user = null
                        finish()
                    } else if (shipmentImageGetResult?.thumbnailURL != null) {
                        app.shipments[shipmentIndex].thumbnailURL = shipmentImageGetResult.thumbnailURL
                        findViewById<RecyclerView>(R.id.shipmentView).adapter!!.notifyItemRangeChanged(shipmentIndex, 1)
                    }
                }
            }
            // The dialog appears only when the shipment has a client email other than "TBD".
            scope.launch {
                val shipmentGetResult = IShipment.get(shipmentID, app.cookie)
                val shipment = shipmentGetResult?.shipment
                if (shipment != null) {
                    if ((shipment.clientEmail != null) && (shipment.clientEmail != "TBD")) {
                        val dialog = ShipmentDialog(shipment)
                        dialog.show(supportFragmentManager, TAG_DIALOG_SHIPMENT_AFTER_CAMERA)
                    }
                }
            }
        } else if ((requestCode == REQUEST_CODE_SCAN) && (resultCode == Activity.RESULT_OK)) {
            // The scanned VIN becomes the search text, with the "All" terminal and ALL status.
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
            reloadShipmentTableView()
        }
    }

    private fun hideKeyboard(view: View)
    {
        view.clearFocus()
        (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    companion object
    {
        private const val TAG_NOT_ACCESSIBLE = "1"
        private const val TAG_DIALOG_SHIPMENT_AFTER_CAMERA = "2"
        private const val REQUEST_CODE_SHIPMENT = 1
        private const val REQUEST_CODE_CAMERA = 2
        private const val REQUEST_CODE_SCAN = 3
    }
}
