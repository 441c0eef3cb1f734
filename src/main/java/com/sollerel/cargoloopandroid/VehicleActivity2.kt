/*
 * Shows one vehicle from the shared list held by CargoLoop, chosen by the "VehicleIndex" extra,
 * and lets the user edit its notes, keys and title state and photos while the vehicle is
 * dispatched. loadVehicle blanks every view, then a coroutine fetches the vehicle (and the next
 * page of the list if the index lies past it), stores it in the vehicle field and fills the views.
 * Most other handlers read that field, so they depend on a load having succeeded. Edits go to the
 * server from coroutines on one MainScope, and each reply is sorted three ways: logged false
 * returns to the root screen, a null reply or null logged shows the not-accessible dialog and
 * restores the view, and anything else updates the local copy. Photo, delete and change flows pass
 * through dialogs keyed by the companion tags and through CameraActivity results, with pickedType
 * telling onActivityResult which flow started the camera.
 */
package com.sollerel.cargoloopandroid

import adapters.VehicleImagesAdapter
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import classlib.IVehicle
import classlib.IVehicleImage
import classlib.IVehicleView
import android.content.Intent
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Dialog callbacks from InfoDialog and ConfirmDialog arrive through the two listener interfaces
 * and are told apart only by the fragment tag each dialog was shown with.
 */
class VehicleActivity2 : AppCompatActivity(), InfoDialog.InfoDialogListener, ConfirmDialog.ConfirmDialogListener {
    /**
     * The application object, cast in onCreate; it holds the vehicles list, vehiclesTotal, the
     * user and the session cookie used by every request here.
     */
    internal lateinit var app: CargoLoop
    /**
     * A position in app.vehicles that may point past the loaded entries; loadVehicle reads it
     * afresh on each call and fetches the next page when needed.
     */
    internal var vehicleIndex = 0
    /**
     * keyword and status are the list filters passed on to IVehicleView.getList when a further
     * page has to be loaded; missing extras become "".
     */
    private var keyword = ""
    private var status = ""

    /**
     * The adapter is built on this very list instance, so loadVehicle clears and refills it in
     * place and then notifies; assigning a new list would detach it from the adapter.
     */
    private var images = ArrayList<String>()
    /**
     * Set only when IVehicle.get succeeds. Until then the notes field and photo button stay
     * hidden, and saveDispatcherNotes checks that visibility before reading this field.
     */
    private lateinit var vehicle: IVehicle
    /**
     * Adapter position of the last tapped image, kept so that onConfirmDialogAction can pick the
     * matching ID from imagesIDs after the dialog closes.
     */
    private var imageIndex = 0
    /**
     * One of "Image", "Title", "Keys", "ChangeTitle" or "ChangeKeys", set just before
     * CameraActivity starts, so that onActivityResult knows which flow it is answering.
     */
    private var pickedType = "Image"

    /**
     * MainScope runs on the main thread, so the coroutine bodies below may touch views directly.
     */
    private val scope = MainScope()
    private var loadJob: Job? = null

    /**
     * When a finger lifts outside the focused text field, focus is cleared and the keyboard
     * hidden. The event is still passed to super, so the tap also reaches its target.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            currentFocus?.let { view ->
                if (view is EditText) {
                    val outRect = Rect()
                    // The visible rect is in screen coordinates, which is why it is compared with
                    // rawX and rawY rather than the window-relative x and y.
                    view.getGlobalVisibleRect(outRect)
                    if (!outRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                        hideKeyboard(view)
                    }
                }
            }
        }

        return super.dispatchTouchEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The keyboard stays hidden when the screen opens, even though the notes field can take
        // focus.
        setContentView(R.layout.activity_vehicle2)

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        app = applicationContext as CargoLoop
        vehicleIndex = intent.getIntExtra("VehicleIndex", 0)

        keyword = intent.getStringExtra("Keyword") ?: ""
        status = intent.getStringExtra("Status") ?: ""

        // Navigation goes through a coroutine because saveAndFinish is a suspend call.
        findViewById<ImageButton>(R.id.backButton).apply {
            setOnClickListener {
                scope.launch {
                    saveAndFinish()
                }
            }
        }

        // With fewer than two vehicles in total there is nothing to step through, so the counter
        // and both arrows are hidden and get no listeners.
        if (app.vehiclesTotal < 2) {
            findViewById<TextView>(R.id.mainTitleLabel).visibility = View.GONE
            findViewById<ImageButton>(R.id.upButton).visibility = View.GONE
            findViewById<ImageButton>(R.id.downButton).visibility = View.GONE
        } else {
            findViewById<ImageButton>(R.id.upButton).setOnClickListener {
                scope.launch {
                    saveAndGoPrevious()
                }
            }
            findViewById<ImageButton>(R.id.downButton).setOnClickListener {
                scope.launch {
                    saveAndGoNext()
                }
            }
        }

        // The notes field wraps and grows without a line limit, and pressing Done in it saves
        // through textOnEditorActionListener.
        findViewById<EditText>(R.id.dispatcherNotesText).setHorizontallyScrolling(false)
        findViewById<EditText>(R.id.dispatcherNotesText).maxLines = Integer.MAX_VALUE
        findViewById<EditText>(R.id.dispatcherNotesText).setOnEditorActionListener(textOnEditorActionListener)

        findViewById<Button>(R.id.photoButton).apply {
            setOnClickListener(uploadOnItemClickListener)
        }

        // The snap helper makes the horizontal image list stop on one picture per swipe, like a
        // pager.
        PagerSnapHelper().attachToRecyclerView(findViewById<RecyclerView>(R.id.imageView))
        val adapter = VehicleImagesAdapter(this, images)
        findViewById<RecyclerView>(R.id.imageView).adapter = adapter
        adapter.setOnItemClickListener(imageViewOnItemClickListener)
        // The list stays hidden until a load finds images for the vehicle.
        findViewById<RecyclerView>(R.id.imageView).visibility = View.GONE

        // Called last, because loadVehicle uses the adapter and the views set up above.
        loadVehicle()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope stops pending loads and saves, so their replies do not touch the
        // views of a destroyed activity.
        scope.cancel()
    }

    /**
     * Focus is cleared first so the field no longer counts as current. If the service is not an
     * InputMethodManager, the safe cast yields null and nothing is hidden.
     */
    private fun hideKeyboard(view: View) {
        view.clearFocus()
        (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Sends the trimmed notes only when they differ from dispatcherNotesNew, with null counted as
     * "". Nothing is sent while the field is hidden: it then holds no notes of the loaded vehicle
     * (a load is running or failed, or the vehicle is not editable). The request runs in its own
     * coroutine, so callers go on without waiting for it.
     */
    internal fun saveDispatcherNotes() {
        // Focus is cleared even when nothing will be sent.
        findViewById<EditText>(R.id.dispatcherNotesText).clearFocus()
        if (findViewById<EditText>(R.id.dispatcherNotesText).visibility != View.VISIBLE)
            return

        val notes = findViewById<EditText>(R.id.dispatcherNotesText).text.toString().trim()

        val existingNotes = vehicle.dispatcherNotesNew ?: ""

        if (existingNotes != notes) {
            scope.launch {
                val result = IVehicle.saveDispatcherNotes(vehicle.id!!, notes, app.cookie)
                // With a reply whose logged is false the session is over; a null reply or null
                // logged counts as no access; any other reply is success.
                if (result?.logged != null && !result.logged)
                    navigateNotLogged()
                else if (result?.logged == null) {
                    showNotAccessible()
                    // After a refused save the field is reset to the last stored notes, so the
                    // screen shows what the server still has.
                    findViewById<EditText>(R.id.dispatcherNotesText).setText(vehicle.dispatcherNotesNew ?: "")
                } else
                    vehicle.dispatcherNotesNew = notes
            }
        }
    }

    /**
     * Only the Done action is handled and consumed by returning true; any other action returns
     * false, so the default editor behaviour still runs.
     */
    private val textOnEditorActionListener = TextView.OnEditorActionListener { v, actionId, event ->
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            hideKeyboard(v)
            if (v == findViewById<EditText>(R.id.dispatcherNotesText))
                saveDispatcherNotes()
            return@OnEditorActionListener true
        }
        false
    }

    /**
     * Starts CameraActivity for general photos of this vehicle. pickedType is set before the start
     * so the result takes the "Image" path.
     */
    private val uploadOnItemClickListener = View.OnClickListener {
        val intent = Intent(this, CameraActivity::class.java)
        intent.putExtra("UnitID", vehicle.id)
        intent.putExtra("UnitType", "Vehicle")
        pickedType = "Image"
        intent.putExtra("PickedType", "Image")
        startActivityForResult(intent, REQUEST_CODE_CAMERA)
    }

    /**
     * The cast expects the clicked view's tag to hold its item holder, and the holder's position
     * becomes imageIndex for the dialogs that follow.
     */
    private val imageViewOnItemClickListener = View.OnClickListener { v ->
        val holder = v.tag as VehicleImagesAdapter.VehicleImagesItemHolder
        imageIndex = holder.adapterPosition

        if (v == holder.deleteButton) {
            // imagesImageTypes3 is indexed like the images list. When a "T" photo is tapped while
            // title is Present, deleting the only one would leave none, so the user is offered a
            // change; e.g. types ["G","T","T"] with index 1 give a count of 2 and a plain delete.
            if (vehicle.imagesImageTypes3 != null && vehicle.imagesImageTypes3!![imageIndex] == "T" && findViewById<RadioGroup>(R.id.titleSegmented).checkedRadioButtonId == findViewById<RadioButton>(R.id.titlePresentButton).id) {
                if (vehicle.imagesImageTypes3!!.count { it == "T" } == 1) {
                    ConfirmDialog("Do you want to change the picture of title?").show(supportFragmentManager, TAG_CHANGE_TITLE)
                } else {
                    ConfirmDialog("Do you want to delete the picture?").show(supportFragmentManager, TAG_DELETE_IMAGE)
                }
            } else if (vehicle.imagesImageTypes3 != null && vehicle.imagesImageTypes3!![imageIndex] == "K" && findViewById<RadioGroup>(R.id.keysSegmented).checkedRadioButtonId == findViewById<RadioButton>(R.id.keysPresentButton).id) {
                ConfirmDialog("Do you want to change the picture of keys?").show(supportFragmentManager, TAG_CHANGE_KEYS)
            } else {
                ConfirmDialog("Do you want to delete the picture?").show(supportFragmentManager, TAG_DELETE_IMAGE)
            }
        } else {
            // A tap on the picture, not on its delete button, opens the full viewer at that
            // position with the whole image array.
            val intent = Intent(this, ImagesActivity::class.java)
            intent.putExtra("ImageIndex", imageIndex)
            intent.putExtra("Images", vehicle.images!!)
            startActivity(intent)
        }
    }

    /**
     * Choosing Present without a transporter photo asks for a picture first and saves nothing yet.
     * The group already shows Present, and onActivityResult restores it if no photo comes back.
     * Every other choice is saved at once.
     */
    private val segmentedOnCheckedChangeListener = RadioGroup.OnCheckedChangeListener { radioGroup, id ->
        if (radioGroup == findViewById<RadioGroup>(R.id.keysSegmented)) {
            if (id == findViewById<RadioButton>(R.id.keysPresentButton).id && (vehicle.keysPhotoByTransporter == null || vehicle.keysPhotoByTransporter == false)) {
                val infoDialog = InfoDialog("Make a picture of keys.", null)
                // The prompt cannot be dismissed, so closing it always runs onInfoDialogAction,
                // which starts the camera.
                infoDialog.isCancelable = false
                infoDialog.show(supportFragmentManager, TAG_CAMERA_KEYS)
            } else {
                saveKeys(id)
            }
        } else if (radioGroup == findViewById<RadioGroup>(R.id.titleSegmented)) {
            if (id == findViewById<RadioButton>(R.id.titlePresentButton).id && (vehicle.titlePhotosByTransporter == null || vehicle.titlePhotosByTransporter == false)) {
                val infoDialog = InfoDialog("Make a picture of title.", null)
                infoDialog.isCancelable = false
                infoDialog.show(supportFragmentManager, TAG_CAMERA_TITLE)
            } else {
                saveTitle(id)
            }
        }
    }

    /**
     * The radio id maps to unitKeys[0] for present, [1] for missing and [2] for anything else. The
     * Job is returned so onActivityResult can wait for the save before reloading.
     */
    private fun saveKeys(id: Int): Job {
        return scope.launch {
            val result = IVehicle.saveKeys(vehicle.id!!, when (id) {
                findViewById<RadioButton>(R.id.keysPresentButton).id -> IVehicle.unitKeys[0]
                findViewById<RadioButton>(R.id.keysMissingButton).id -> IVehicle.unitKeys[1]
                else -> IVehicle.unitKeys[2]
            }, app.user!!.role, app.cookie)
            if (result?.logged != null && !result.logged)
                navigateNotLogged()
            else if (result?.logged == null) {
                showNotAccessible()
                val keys = vehicle.keysByTransporter
                val checkedId = when {
                    keys == IVehicle.unitKeys[0] -> findViewById<RadioButton>(R.id.keysPresentButton).id
                    keys == IVehicle.unitKeys[1] -> findViewById<RadioButton>(R.id.keysMissingButton).id
                    keys == IVehicle.unitKeys[2] -> findViewById<RadioButton>(R.id.keysNotInspectedButton).id
                    else -> findViewById<RadioButton>(R.id.keysNotInspectedButton).id
                }

                // The listener is detached while the stored value is checked again, so the restore
                // neither sends another save nor re-opens the photo prompt. A stored value
                // matching none of the entries shows Not inspected.
                findViewById<RadioGroup>(R.id.keysSegmented).setOnCheckedChangeListener(null)
                findViewById<RadioGroup>(R.id.keysSegmented).check(checkedId)
                findViewById<RadioGroup>(R.id.keysSegmented).setOnCheckedChangeListener(segmentedOnCheckedChangeListener)
            } else {
                vehicle.keysByTransporter = when (id) {
                    findViewById<RadioButton>(R.id.keysPresentButton).id -> IVehicle.unitKeys[0]
                    findViewById<RadioButton>(R.id.keysMissingButton).id -> IVehicle.unitKeys[1]
                    else -> IVehicle.unitKeys[2]
                }
            }
        }
    }

    /**
     * Same flow as saveKeys with unitTitle: present maps to [0], missing to [1], and any other id
     * to [2], the bill of sale entry.
     */
    private fun saveTitle(id: Int): Job {
        return scope.launch {
            val result = IVehicle.saveTitle(vehicle.id!!, when (id) {
                findViewById<RadioButton>(R.id.titlePresentButton).id -> IVehicle.unitTitle[0]
                findViewById<RadioButton>(R.id.titleMissingButton).id -> IVehicle.unitTitle[1]
                else -> IVehicle.unitTitle[2]
            }, app.user!!.role, app.cookie)
            if (result?.logged != null && !result.logged)
                navigateNotLogged()
            else if (result?.logged == null) {
                showNotAccessible()
                val title = vehicle.titleByTransporter
                val checkedId = when {
                    title == IVehicle.unitTitle[0] -> findViewById<RadioButton>(R.id.titlePresentButton).id
                    title == IVehicle.unitTitle[1] -> findViewById<RadioButton>(R.id.titleMissingButton).id
                    title == IVehicle.unitTitle[2] -> findViewById<RadioButton>(R.id.titleBillSaleButton).id
                    else -> findViewById<RadioButton>(R.id.titleBillSaleButton).id
                }

                findViewById<RadioGroup>(R.id.titleSegmented).setOnCheckedChangeListener(null)
                findViewById<RadioGroup>(R.id.titleSegmented).check(checkedId)
                findViewById<RadioGroup>(R.id.titleSegmented).setOnCheckedChangeListener(segmentedOnCheckedChangeListener)
            } else {
                vehicle.titleByTransporter = when (id) {
                    findViewById<RadioButton>(R.id.titlePresentButton).id -> IVehicle.unitTitle[0]
                    findViewById<RadioButton>(R.id.titleMissingButton).id -> IVehicle.unitTitle[1]
                    else -> IVehicle.unitTitle[2]
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            REQUEST_CODE_CAMERA -> {
                var pickedCount = 0
                if (resultCode == Activity.RESULT_OK)
                    // Only a RESULT_OK reply reads "PickedCount"; any other result code counts as
                    // zero photos.
                    pickedCount = data?.getIntExtra("PickedCount", 0)!!
                // Once photos were taken, notes are saved and a pending title or keys choice is
                // persisted. Once that save is answered, the vehicle is reloaded so the new images
                // and the saved choice show. The change flows only reload.
                if (pickedCount > 0) {
                    scope.launch {
                        // This save starts its own coroutine and is not awaited; only the title or
                        // keys save is joined before the reload.
                        saveDispatcherNotes()
                        if (pickedType == "Title") {
                            val id = findViewById<RadioGroup>(R.id.titleSegmented).checkedRadioButtonId
                            saveTitle(id).join()
                        } else if (pickedType == "Keys") {
                            val id = findViewById<RadioGroup>(R.id.keysSegmented).checkedRadioButtonId
                            saveKeys(id).join()
                        }
                        loadVehicle()
                    }

                    if (pickedType == "Image")
                        // A general photo may change the vehicle's thumbnail, so its URL is
                        // refreshed in the shared list, alongside the reload.
                        loadThumbnail()
                } else {
                    // No photo was taken, so the Present choice that opened the camera is undone:
                    // the group goes back to the stored value with its listener detached, and
                    // nothing is saved. The change flows and "Image" need no undo.
                    if (pickedType == "Title") {
                        val title = vehicle.titleByTransporter
                        val checkedId = when {
                            title == IVehicle.unitTitle[0] -> findViewById<RadioButton>(R.id.titlePresentButton).id
                            title == IVehicle.unitTitle[1] -> findViewById<RadioButton>(R.id.titleMissingButton).id
                            title == IVehicle.unitTitle[2] -> findViewById<RadioButton>(R.id.titleBillSaleButton).id
                            else -> findViewById<RadioButton>(R.id.titleBillSaleButton).id
                        }

                        findViewById<RadioGroup>(R.id.titleSegmented).setOnCheckedChangeListener(null)
                        findViewById<RadioGroup>(R.id.titleSegmented).check(checkedId)
                        findViewById<RadioGroup>(R.id.titleSegmented).setOnCheckedChangeListener(segmentedOnCheckedChangeListener)
                    } else if (pickedType == "Keys") {
                        val keys = vehicle.keysByTransporter
                        val checkedId = when {
                            keys == IVehicle.unitKeys[0] -> findViewById<RadioButton>(R.id.keysPresentButton).id
                            keys == IVehicle.unitKeys[1] -> findViewById<RadioButton>(R.id.keysMissingButton).id
                            keys == IVehicle.unitKeys[2] -> findViewById<RadioButton>(R.id.keysNotInspectedButton).id
                            else -> findViewById<RadioButton>(R.id.keysNotInspectedButton).id
                        }

                        findViewById<RadioGroup>(R.id.keysSegmented).setOnCheckedChangeListener(null)
                        findViewById<RadioGroup>(R.id.keysSegmented).check(checkedId)
                        findViewById<RadioGroup>(R.id.keysSegmented).setOnCheckedChangeListener(segmentedOnCheckedChangeListener)
                    }
                }

            }
        }
    }

    /*
     *  InfoDialogListener
     */

    override fun onInfoDialogAction(dialog: DialogFragment) {
        // Dialogs shown without a tag match no branch and just close.
        when (dialog.tag) {
            TAG_NAVIGATE_BACK -> {
                // TAG_NAVIGATE_BACK comes from a load that could not find the vehicle, so the
                // screen closes with RESULT_CANCELED.
                setResult(Activity.RESULT_CANCELED)

                finish()
            }
            TAG_CAMERA_TITLE, TAG_CAMERA_KEYS -> {
                val intent = Intent(this, CameraActivity::class.java)
                intent.putExtra("UnitID", vehicle.id)
                intent.putExtra("UnitType", "Vehicle")
                // The pending Title or Keys choice is saved by onActivityResult only once photos
                // come back.
                pickedType = if (dialog.tag == TAG_CAMERA_TITLE) "Title" else "Keys"
                intent.putExtra("PickedType", if (dialog.tag == TAG_CAMERA_TITLE) "Title" else "Keys")
                startActivityForResult(intent, REQUEST_CODE_CAMERA)
            }
        }
    }

    /*
     * ConfirmDialogListener
     */

    override fun onConfirmDialogAction(dialog: DialogFragment, confirm: Boolean) {
        when (dialog.tag) {
            TAG_DELETE_IMAGE -> {
                if (confirm) {
                    scope.launch {
                        // Both the list and the thumbnail are refreshed after a delete.
                        val result = IVehicleImage.delete(vehicle.imagesIDs!![imageIndex], app.cookie)
                        if (result?.logged != null && !result.logged)
                            navigateNotLogged()
                        else if (result?.logged == null)
                            showNotAccessible()
                        else {
                            loadVehicle()
                            loadThumbnail()
                        }
                    }
                }
            }
            TAG_CHANGE_TITLE, TAG_CHANGE_KEYS -> {
                val intent = Intent(this, CameraActivity::class.java)
                intent.putExtra("UnitID", vehicle.id)
                intent.putExtra("UnitType", "Vehicle")
                pickedType = if (dialog.tag == TAG_CHANGE_TITLE) "ChangeTitle" else "ChangeKeys"
                intent.putExtra("PickedType", if (dialog.tag == TAG_CHANGE_TITLE) "ChangeTitle" else "ChangeKeys")
                // ImageID names the photo the camera flow is to replace.
                intent.putExtra("ImageID", vehicle.imagesIDs!![imageIndex])
                startActivityForResult(intent, REQUEST_CODE_CAMERA)
            }
        }
    }

    /**
     * Every field is blanked and every editable control hidden before the fetch, so a slow or
     * failed load never shows or edits the previous vehicle. The counter is one-based: index 0 of
     * 5 reads "1 of 5".
     */
    internal fun loadVehicle() {
        findViewById<TextView>(R.id.mainTitleLabel).text = "${vehicleIndex + 1} of ${app.vehiclesTotal}"
        findViewById<TextView>(R.id.descriptionLabel).text = "Description:"
        findViewById<TextView>(R.id.lotNumberLabel).text = "Lot #:"
        findViewById<TextView>(R.id.vinNumberLabel).text = "VIN:"

        findViewById<ImageView>(R.id.hazardousView).visibility = View.GONE

        (findViewById<RecyclerView>(R.id.imageView).adapter as VehicleImagesAdapter).setDeleteable(false)
        images.clear()
        findViewById<RecyclerView>(R.id.imageView).adapter!!.notifyDataSetChanged()
        findViewById<RecyclerView>(R.id.imageView).visibility = View.GONE

        findViewById<TextView>(R.id.auctionLabel).text = ""
        findViewById<TextView>(R.id.auctionLocationLabel).text = ""
        findViewById<TextView>(R.id.buyerLabel).text = ""
        findViewById<TextView>(R.id.purchaseDateLabel).text = ""

        findViewById<TextView>(R.id.dispatcherNotesLabel).text = ""
        findViewById<EditText>(R.id.dispatcherNotesText).setText("")
        findViewById<EditText>(R.id.dispatcherNotesText).visibility = View.GONE

        findViewById<TextView>(R.id.dispatchedDateLabel).text = ""
        findViewById<TextView>(R.id.deliveryDateLabel).text = ""

        findViewById<TextView>(R.id.keysLabel).text = ""
        findViewById<TextView>(R.id.keysLabel).visibility = View.VISIBLE
        // Listeners are detached before clearCheck so clearing the groups triggers no save; they
        // are attached again only after a load checks the stored values.
        findViewById<RadioGroup>(R.id.keysSegmented).setOnCheckedChangeListener(null)
        findViewById<RadioGroup>(R.id.keysSegmented).clearCheck()
        findViewById<RadioGroup>(R.id.keysSegmented).visibility = View.GONE

        findViewById<TextView>(R.id.titleLabel).text = ""
        findViewById<TextView>(R.id.titleLabel).visibility = View.VISIBLE
        findViewById<RadioGroup>(R.id.titleSegmented).setOnCheckedChangeListener(null)
        findViewById<RadioGroup>(R.id.titleSegmented).clearCheck()
        findViewById<RadioGroup>(R.id.titleSegmented).visibility = View.GONE

        findViewById<TextView>(R.id.statusLabel).text = ""

        findViewById<Button>(R.id.photoButton).visibility = View.GONE

        // A load still running for an earlier index is dropped, so only the latest one fills in
        // the fields.
        loadJob?.cancel()
        loadJob = scope.launch {
            // Loads the next page of the list on demand. The range starts at the current count, so
            // with 200 loaded it asks for 200 to 399. An empty or failed page shows the dialog
            // that closes the screen, and nothing more is read.
            if (vehicleIndex > app.vehicles.size - 1) {
                val results = IVehicleView.getList(status, null, keyword, app.vehicles.size, app.vehicles.size + 199, app.user!!.role, app.cookie)
                if (results?.logged != null && !results.logged)
                    navigateNotLogged()
                else if (results?.logged == null || results.vehicles == null || results.vehicles?.size == 0)
                    showNotAccessible(TAG_NAVIGATE_BACK)
                else if (results.vehicles != null) {
                    app.vehicles.addAll(results.vehicles!!)
                } else
                    showNotAccessible(TAG_NAVIGATE_BACK)
            }
            // The index is still past the list after a failed or too short page, so nothing more
            // is loaded.
            if (vehicleIndex > app.vehicles.size - 1)
                return@launch

            val id = app.vehicles[vehicleIndex].id
            // The full record is fetched by ID, while app.vehicles holds only list entries.
            val result = IVehicle.get(id!!, app.user!!.role, app.cookie)
            if (result?.logged != null && !result.logged)
                navigateNotLogged()
            else if (result?.logged == null)
                showNotAccessible()
            else if (result.vehicle == null)
                showNotAccessible(TAG_NAVIGATE_BACK)
            else {
                vehicle = result.vehicle!!

                findViewById<TextView>(R.id.descriptionLabel).text = vehicle.description
                findViewById<TextView>(R.id.lotNumberLabel).text = "Lot #: ${vehicle.lotNumber}"
                findViewById<TextView>(R.id.vinNumberLabel).text = "VIN: ${vehicle.vin ?: ""}"

                // One icon is shown, by priority: hazardous first, then hydrogen, then hybrid.
                if (vehicle.hazardous || vehicle.hybridHydrogen || vehicle.hybrid) {
                    if (vehicle.hazardous)
                        findViewById<ImageView>(R.id.hazardousView).setImageResource(R.drawable.ic_hazardous_electric)
                    else if (vehicle.hybridHydrogen)
                        findViewById<ImageView>(R.id.hazardousView).setImageResource(R.drawable.ic_hazardous_hydrogen)
                    else
                        findViewById<ImageView>(R.id.hazardousView).setImageResource(R.drawable.ic_hazardous_hybrid)

                    findViewById<ImageView>(R.id.hazardousView).visibility = View.VISIBLE
                } else
                    findViewById<ImageView>(R.id.hazardousView).visibility = View.GONE

                if (vehicle.images != null) {
                    (findViewById<RecyclerView>(R.id.imageView).adapter as VehicleImagesAdapter).setDeleteable(vehicle.status == "Dispatched")
                    images.addAll(vehicle.images!!)
                    findViewById<RecyclerView>(R.id.imageView).adapter!!.notifyDataSetChanged()
                    findViewById<RecyclerView>(R.id.imageView).visibility = View.VISIBLE
                }

                findViewById<TextView>(R.id.auctionLabel).text = vehicle.auction
                findViewById<TextView>(R.id.auctionLocationLabel).text = vehicle.auctionLocation
                findViewById<TextView>(R.id.buyerLabel).text = vehicle.buyer
                findViewById<TextView>(R.id.purchaseDateLabel).text = vehicle.purchaseDate

                findViewById<TextView>(R.id.dispatcherNotesLabel).text = vehicle.dispatcherNotes ?: ""
                findViewById<EditText>(R.id.dispatcherNotesText).setText(vehicle.dispatcherNotesNew ?: "")

                findViewById<TextView>(R.id.dispatchedDateLabel).text = vehicle.dispatchedDate ?: ""
                findViewById<TextView>(R.id.deliveryDateLabel).text = vehicle.deliveryDate ?: ""

                findViewById<TextView>(R.id.keysLabel).text = vehicle.keysByTransporter ?: ""
                val keysCheckedId = when {
                    vehicle.keysByTransporter == IVehicle.unitKeys[0] -> findViewById<RadioButton>(R.id.keysPresentButton).id
                    vehicle.keysByTransporter == IVehicle.unitKeys[1] -> findViewById<RadioButton>(R.id.keysMissingButton).id
                    vehicle.keysByTransporter == IVehicle.unitKeys[2] -> findViewById<RadioButton>(R.id.keysNotInspectedButton).id
                    else -> findViewById<RadioButton>(R.id.keysNotInspectedButton).id
                }
                // The stored value is checked before the listener is attached, so showing it does
                // not count as a user choice.
                findViewById<RadioGroup>(R.id.keysSegmented).check(keysCheckedId)
                findViewById<RadioGroup>(R.id.keysSegmented).setOnCheckedChangeListener(segmentedOnCheckedChangeListener)
                if (findViewById<TextView>(R.id.keysLabel).visibility == View.GONE)
                    findViewById<RadioGroup>(R.id.keysSegmented).visibility = View.VISIBLE

                findViewById<TextView>(R.id.titleLabel).text = vehicle.titleByTransporter ?: ""
                val titleCheckedId = when {
                    vehicle.titleByTransporter == IVehicle.unitTitle[0] -> findViewById<RadioButton>(R.id.titlePresentButton).id
                    vehicle.titleByTransporter == IVehicle.unitTitle[1] -> findViewById<RadioButton>(R.id.titleMissingButton).id
                    vehicle.titleByTransporter == IVehicle.unitTitle[2] -> findViewById<RadioButton>(R.id.titleBillSaleButton).id
                    else -> findViewById<RadioButton>(R.id.titleBillSaleButton).id
                }
                findViewById<RadioGroup>(R.id.titleSegmented).check(titleCheckedId)
                findViewById<RadioGroup>(R.id.titleSegmented).setOnCheckedChangeListener(segmentedOnCheckedChangeListener)
                if (findViewById<TextView>(R.id.titleLabel).visibility == View.GONE)
                    findViewById<RadioGroup>(R.id.titleSegmented).visibility = View.VISIBLE

                // Any status other than "Dispatched" is shown as "Delivered".
                findViewById<TextView>(R.id.statusLabel).text = if (vehicle.status == "Dispatched") "Dispatched" else "Delivered"

                // Only a dispatched vehicle gets the editable notes, radio groups in place of the
                // read-only labels, and, on a device with any camera, the photo button.
                if (vehicle.status == "Dispatched") {
                    findViewById<EditText>(R.id.dispatcherNotesText).visibility = View.VISIBLE

                    findViewById<TextView>(R.id.keysLabel).visibility = View.GONE
                    findViewById<RadioGroup>(R.id.keysSegmented).visibility = View.VISIBLE

                    findViewById<TextView>(R.id.titleLabel).visibility = View.GONE
                    findViewById<RadioGroup>(R.id.titleSegmented).visibility = View.VISIBLE

                    if (this@VehicleActivity2.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                        findViewById<Button>(R.id.photoButton).visibility = View.VISIBLE
                    }
                }
            }
        }

        // This runs as soon as the load starts, not after it finishes, so the view scrolls to the
        // top of blank fields.
        findViewById<ScrollView>(R.id.mainView).scrollTo(0, 0)
    }

    /**
     * Looks up the general thumbnail URL by the list entry's ID and stores it on that entry in the
     * shared list. Any failed reply is ignored.
     */
    private fun loadThumbnail() {
        scope.launch {
            val id = app.vehicles[vehicleIndex].id
            val result = IVehicleImage.getGeneralThumbnailURL(id!!, app.cookie)
            if (result?.logged != null && result.logged)
                app.vehicles[vehicleIndex].thumbnailURL = result.thumbnailURL
        }
    }

    /**
     * The tag decides what the dialog's button does: with none it just closes, and with
     * TAG_NAVIGATE_BACK it closes the screen.
     */
    private fun showNotAccessible(tag: String? = null) {
        val infoDialog = InfoDialog(null, R.string.message_not_accessible)
        infoDialog.show(supportFragmentManager, tag)
    }

    /**
     * The user is cleared before leaving, so the root screen finds no one logged in.
     */
    private fun navigateNotLogged() {
        app.user = null

        app.navigateToRoot(this)
    }

    /**
     * The tags are only keys compared in the dialog callbacks, and the request code marks results
     * coming back from CameraActivity.
     */
    companion object {
        private const val REQUEST_CODE_CAMERA = 1

        private const val TAG_NAVIGATE_BACK = "1"
        private const val TAG_DELETE_IMAGE = "2"
        private const val TAG_CHANGE_TITLE = "3"
        private const val TAG_CHANGE_KEYS = "4"
        private const val TAG_CAMERA_TITLE = "5"
        private const val TAG_CAMERA_KEYS = "6"
    }
}
