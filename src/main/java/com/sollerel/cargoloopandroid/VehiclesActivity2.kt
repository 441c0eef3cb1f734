/*
 * Shows a paged, filterable list of vehicles kept in the shared app object, fetching 200 rows per
 * request from IVehicleView.getList and asking for the next page when the user scrolls to the last
 * row. The search field and status spinner form the filter: the Search key or a new spinner
 * position clears the list and loads from the start, and each request stores the filter on the app
 * object and in default shared preferences. Tapping a row opens VehicleActivity2, while tapping
 * the thumbnail of a Dispatched vehicle opens CameraActivity, after which that row's thumbnail URL
 * is fetched again. Requests run in a main-thread coroutine scope cancelled in onDestroy, and
 * isLoading keeps scrolling from starting a second page request while one is running. A response
 * with logged false clears the user and closes the screen.
 */
package com.sollerel.cargoloopandroid

import adapters.VehiclesAdapter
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
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import classlib.IVehicleImage
import classlib.IVehicleStatus
import classlib.IVehicleView
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Implements InfoDialogListener so the action on the not-accessible dialog calls back into
 * onInfoDialogAction.
 */
class VehiclesActivity2: AppCompatActivity(), InfoDialog.InfoDialogListener {
    companion object {
        private const val REQUEST_CODE_VEHICLE = 1
        private const val REQUEST_CODE_CAMERA = 2

        /**
         * Fragment tag that onInfoDialogAction uses to recognise the not-accessible dialog.
         */
        private const val TAG_NOT_ACCESSIBLE = "1"
    }
    private lateinit var app: CargoLoop
    lateinit var statuses: ArrayList<IVehicleStatus>
    /**
     * Each of these getters calls findViewById again on every access rather than keeping the view.
     */
    private val searchText: EditText get() = findViewById(R.id.searchText)
    private val homeButton: ImageView get() = findViewById(R.id.homeButton)
    private val statusSpinner: Spinner get() = findViewById(R.id.statusSpinner)
    private val vehicleView: RecyclerView get() = findViewById(R.id.vehicleView)
    private val progressLabel: TextView get() = findViewById(R.id.progressLabel)

    /**
     * MainScope runs on the main thread, so the coroutine bodies below update views directly.
     */
    private val scope = MainScope()
    /**
     * Latest page request, kept so reloadVehicleTableView can cancel it.
     */
    private var loadJob: Job? = null

    /**
     * Set by getVehicles and cleared at the end of its coroutine; the scroll listener checks it so
     * only one page is requested at a time.
     */
    private var isLoading = false
    /**
     * Row last tapped, kept so onActivityResult can update that row after the camera returns.
     */
    private var vehicleID = 0
    private var vehicleIndex = 0


    /**
     * Hides the keyboard when a touch is released outside the focused EditText's visible bounds;
     * the event is still passed to super, so the touch is handled as usual.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            var v = currentFocus
            if (v is EditText) {
                val outRect = Rect()
                v.getGlobalVisibleRect(outRect)
                if (!outRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    hideKeyboard(v)
                }
            }
        }
        return super.dispatchTouchEvent( event )
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_vehicles2)

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        // The progress fragment starts hidden and getVehicles shows it only while a request runs;
        // the !! throws if the layout lacks it.
        supportFragmentManager.beginTransaction().hide(supportFragmentManager.findFragmentById(R.id.progressFragment)!!).commit()

        searchText.clearFocus()

        app = applicationContext as CargoLoop
        // The position of each status in this list is its spinner position, which is how positions
        // are mapped back to status codes.
        statuses = app.getVehicleStatuses()

        homeButton.setOnClickListener {
            finish()
        }
        // Only the Search action reloads; returning false for other actions leaves them to default
        // handling.
        searchText.setOnEditorActionListener { _, actionID, _ ->
            if (actionID == EditorInfo.IME_ACTION_SEARCH) {
                hideKeyboard(searchText)
                reloadVehicleTableView()
                return@setOnEditorActionListener true
            } else {
                return@setOnEditorActionListener false
            }
        }
        statusSpinner.adapter = ArrayAdapter(this, R.layout.spinner_item, statuses.map { it.name }).also { adapter ->
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        statusSpinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // A selection restored with the screen is reported before the label is laid out.
                statusSpinner.findViewById<TextView>(R.id.itemLabel)?.text = statuses[position].uppercaseName
                // The tag holds the last position acted on. setFilter sets it before selecting, so
                // the selection the spinner reports on start is skipped and only the getVehicles
                // call in onCreate loads: setFilter sets tag 2 and selects 2, onItemSelected sees
                // tag 2 and does nothing.
                if (statusSpinner.tag != position) {
                    statusSpinner.tag = position
                    reloadVehicleTableView()
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // The list lives on the app object, so it is emptied here so this screen starts from the
        // first page.
        app.vehicles.clear()
        app.vehiclesTotal = 0

        vehicleView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        // The adapter reads app.vehicles directly, so every change to that list is followed by a
        // notify call.
        val vehiclesAdapter = VehiclesAdapter(this, app.vehicles)
        vehicleView.adapter = vehiclesAdapter
        vehiclesAdapter.setOnItemClickListener(vehicleViewOnItemClickListener)
        vehicleView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (!isLoading) {
                    // With 200 of 450 rows loaded, a fully visible last row at position 199
                    // requests the next page; once the loaded count reaches vehiclesTotal no more
                    // are requested.
                    if (app.vehicles.size < app.vehiclesTotal) {
                        val visibleItemPosition = (vehicleView.layoutManager as LinearLayoutManager).findLastCompletelyVisibleItemPosition()
                        if (visibleItemPosition == app.vehicles.size - 1) {
                            getVehicles()
                        }
                    }
                }
            }
        })

        // setFilter runs first so the first request uses the restored search text and status.
        setFilter()
        getVehicles()
    }
    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }
    private fun hideKeyboard(focusedView: View?) {
        focusedView?.clearFocus()

        val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(focusedView?.windowToken, 0)
    }

    override fun onStart() {
        super.onStart()
        // Records this screen's class name as the last opened view.
        PreferenceManager.getDefaultSharedPreferences(app).edit().apply {
            putString("LastOpenedView", localClassName)
        }.apply()
    }

    private fun setFilter() {
        if (app.vin != "") {
            searchText.setText(app.vin)
        }
        // With no stored status the "ALL" entry is chosen; an unknown code falls back to position
        // 0.
        var index = if (app.status != "") statuses.indexOfFirst { it.code == app.status }
            else statuses.indexOfFirst { it.code == "ALL" }
        if (index == -1) index = 0
        statusSpinner.tag = index
        statusSpinner.setSelection(index)
    }
    /**
     * Reads the filter from the widgets rather than from the app object, so the request always
     * matches what is on screen.
     */
    private fun getVehicles() {
        isLoading = true
        val vin: String = searchText.text.trim().toString()
        val status: String = statuses[statusSpinner.selectedItemPosition].code
        app.vin = vin
        app.status = status
        PreferenceManager.getDefaultSharedPreferences(app).edit().apply {
            putString("VehicleListVIN", vin)
            putString("VehicleListStatus", status)
        }.apply();
        // Next page of 200 rows, starting after the rows already loaded
        val startIndex = if (app.vehicles.size != 0) app.vehicles.size else 1
        // An empty list asks for rows 1 to 200, and a list of 200 rows asks for 200 to 399.
        val endIndex = startIndex + 199

        loadJob = scope.launch {
            progressLabel.text = "Loading ..."
            supportFragmentManager.beginTransaction().show(supportFragmentManager.findFragmentById(R.id.progressFragment)!!).commit()
            // The !! on app.user throws if no user is set.
            val result = IVehicleView.getList(status, null, vin, startIndex, endIndex, app.user!!.role, app.cookie)
            supportFragmentManager.beginTransaction().hide(supportFragmentManager.findFragmentById(R.id.progressFragment)!!).commit()
            // logged false means the session is gone; a null result or any other value shows the
            // not-accessible dialog instead.
            if (result?.logged == false) {
                app.user = null
                finish()
            } else if (result?.logged != true) {
                InfoDialog(null, R.string.message_not_accessible).show(supportFragmentManager, TAG_NOT_ACCESSIBLE)
            } else {
                // The first page sets vehiclesTotal from totalRows, or 0 when absent; later pages
                // append and notify only the inserted range, and a later page with no vehicles
                // sets the total to the current size, which stops further scroll requests.
                if (app.vehicles.size == 0) {
                    if (result?.vehicles != null) {
                        app.vehicles.addAll(result.vehicles!!)
                        vehicleView.adapter!!.notifyDataSetChanged()
                    }
                    app.vehiclesTotal = result?.totalRows ?: 0
                } else {
                    if (result?.vehicles != null) {
                        val oldSize = app.vehicles.size
                        app.vehicles.addAll(result.vehicles!!)
                        vehicleView.adapter!!.notifyItemRangeInserted(oldSize, app.vehicles.size - oldSize)
                    } else {
                        app.vehiclesTotal = app.vehicles.size
                    }
                }
            }
            // Reached after every branch, so scrolling can request again even after an error
            // response.
            isLoading = false
        }
    }
    private fun reloadVehicleTableView() {
        // A page still loading for the old filter would be added to the cleared list.
        loadJob?.cancel()
        app.vehicles.clear()
        app.vehiclesTotal = 0
        // Redraws the emptied list at once so old rows vanish before the new page arrives.
        vehicleView.adapter!!.notifyDataSetChanged()
        getVehicles()
    }

    private val vehicleViewOnItemClickListener: View.OnClickListener = View.OnClickListener {
        // Each clickable view's tag holds its row holder; the thumbnail goes to the camera and any
        // other view opens the vehicle screen.
        val holder = it.tag as VehiclesAdapter.VehiclesItemHolder
        vehicleIndex = holder.adapterPosition
        // The !! throws for a vehicle without an id.
        vehicleID = app.vehicles[vehicleIndex].id!!
        if (it == holder.thumbnailImageView) {
            // A thumbnail tap does nothing unless the device has a camera and the vehicle's status
            // is "Dispatched".
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                if (app.vehicles[vehicleIndex].status == "Dispatched") {
                    val cameraIntent = Intent(this, CameraActivity::class.java)
                    cameraIntent.putExtra("UnitID", vehicleID)
                    cameraIntent.putExtra("UnitType", "Vehicle")
                    cameraIntent.putExtra("PickedType", "Image")
                    startActivityForResult(cameraIntent, REQUEST_CODE_CAMERA)
                }
            }
        } else {
            val status = statuses[statusSpinner.selectedItemPosition].code
            val vin = searchText.text.trim().toString()
            // The passed index refers to a position in app.vehicles, alongside the current filter.
            val vehicleIntent = Intent(this, VehicleActivity2::class.java)
            vehicleIntent.putExtra("Keyword", vin)
            vehicleIntent.putExtra("Status", status)
            vehicleIntent.putExtra("VehicleIndex", vehicleIndex)
            startActivityForResult(vehicleIntent, REQUEST_CODE_VEHICLE)
        }
    }
    /**
     * Acting on the not-accessible dialog empties the list and its total.
     */
    override fun onInfoDialogAction(dialog: DialogFragment) {
        if (dialog.tag == TAG_NOT_ACCESSIBLE) {
            app.vehicles.clear()
            app.vehiclesTotal = 0
            vehicleView.adapter!!.notifyDataSetChanged()
        }
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)  {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_VEHICLE) {
            // Returning from the vehicle screen only redraws rows from app.vehicles; nothing is
            // fetched from the server.
            vehicleView.adapter!!.notifyDataSetChanged()
        } else if (requestCode == REQUEST_CODE_CAMERA) {
            if (resultCode == RESULT_OK) {
                // The !! throws if the camera returns OK without an intent; a missing count counts
                // as 0, which skips the refresh.
                val pickedCount = data!!.getIntExtra("PickedCount", 0)
                if (pickedCount > 0) {
                    scope.launch {
                        // Uses vehicleID and vehicleIndex saved at the tap, so the thumbnail
                        // belongs to the row that opened the camera.
                        val result = IVehicleImage.getGeneralThumbnailURL(vehicleID, app.cookie)
                        if (result?.logged == false) {
                            app.user = null
                            finish()
                        } else if (result?.thumbnailURL != null) {
                            app.vehicles[vehicleIndex].thumbnailURL = result.thumbnailURL
                            // Notifies only the one changed row.
                            vehicleView.adapter!!.notifyItemRangeChanged(vehicleIndex, 1)
                        }
                    }
                }
            }
        }
    }
}
