/*
 * Shows one box's details fetched from the server, lets the user step through a paged box list
 * kept on the application object, and manages the box's photos, delivery date and email. onCreate
 * reads either a fixed BoxID or a list position with its filters from the intent and sets up the
 * buttons by user role. It then calls loadBox, which clears the screen and starts a main-thread
 * coroutine that may fetch more of the list before fetching the box. The fetched box is stored in
 * the box field, and dialog callbacks and click listeners read it afterwards. Most server calls
 * treat logged false as a lost session and go to the root screen; a null result or null logged
 * shows a not-accessible dialog.
 */
package com.sollerel.cargoloopandroid

import adapters.VehicleImagesAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import classlib.IBox
import classlib.IBoxView
import classlib.IVehicle
import classlib.IVehicleEmail
import classlib.IVehicleImage
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class BoxActivity : AppCompatActivity(), InfoDialog.InfoDialogListener, ConfirmDialog.ConfirmDialogListener,
    DateDialog.DateDialogListener, EmailDialog.EmailDialogListener, VehicleDialog.VehicleDialogListener {

    /**
     * Shared application object holding the box list (boxes, boxesTotal), the signed-in user and
     * the session cookie used by every server call here.
     */
    private lateinit var app: CargoLoop
    /**
     * Non-null only when the intent carried BoxID; then the screen shows that single box and list
     * navigation is hidden.
     */
    private var boxID: Int? = null
    /**
     * Zero-based position in app.boxes; the title shows it as boxIndex + 1, so index 0 of 12 boxes
     * reads "1 of 12".
     */
    private var boxIndex: Int = 0
    /**
     * Assigned only after IBox.get returns a box, so the listeners that can fire before that check
     * isInitialized.
     */
    private lateinit var box: IBox
    /**
     * Position of the last tapped gallery item, read later by the delete confirmation to pick the
     * image id.
     */
    private var imageIndex: Int = 0
    /**
     * Filters passed unchanged to IBoxView.getList when loadBox needs another page of the list.
     */
    private var terminalID: Int? = null
    private var keyword: String = ""
    private var status: String = ""
    /**
     * The same list instance is handed to the adapter, so clearing or filling it and then calling
     * notifyDataSetChanged updates the gallery.
     */
    private var images = arrayListOf<String>()

    /**
     * Coroutines start on the main thread, so they can touch views directly after each suspending
     * server call.
     */
    private val scope = MainScope()
    // The running loadBox coroutine. A newer load cancels it, so only the box last asked for is
    // shown.
    private var loadJob: Job? = null

    companion object {
        /**
         * Dialog tags let the shared dialog callbacks tell which action the dismissed dialog
         * belongs to.
         */
        private const val REQUEST_CODE_CAMERA: Int = 1
        private const val TAG_NAVIGATE_BACK: String = "1"
        private const val TAG_DELETE_IMAGE: String = "2"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_box)

        this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        // The progress overlay stays hidden until sendEmail shows it.
        supportFragmentManager.beginTransaction().hide(supportFragmentManager.findFragmentById(R.id.progressFragment)!!).commit()

        app = applicationContext as CargoLoop

        // A BoxID extra selects single-box mode, and the list extras are then ignored.
        if (intent.hasExtra("BoxID"))
            boxID = intent.getIntExtra("BoxID", 0)
        else {
            boxIndex = intent.getIntExtra("BoxIndex", 0)

            keyword = intent.getStringExtra("Keyword") ?: ""

            status = intent.getStringExtra("Status") ?: ""

            // getIntExtra cannot report a missing value, so hasExtra keeps terminalID null when no
            // terminal filter was given.
            if (intent.hasExtra("TerminalID"))
                terminalID = intent.getIntExtra("TerminalID", 0)
        }

        findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            setResult(RESULT_OK)
            finish()
        }

        findViewById<ImageView>(R.id.helpDeskButton).setOnClickListener {
            // The box buttons do nothing until the first box has loaded.
            if (!this::box.isInitialized) return@setOnClickListener
            val intent = Intent(this, HelpDeskUnitActivity::class.java)
            intent.putExtra("UnitID", box.id)
            intent.putExtra("UnitType", "B")
            intent.putExtra("UnitCol1", box.description)
            intent.putExtra("UnitCol2", box.trackingNumber)
            startActivity(intent)
        }

        // Up and down buttons work only in list mode with at least two boxes; otherwise the
        // counter title and both arrows are hidden.
        if (boxID == null)
            if (app.boxesTotal >= 2) {
                findViewById<ImageButton>(R.id.upButton).setOnClickListener {
                    if (boxIndex > 0) {
                        boxIndex--
                        loadBox()
                    }
                }

                findViewById<ImageButton>(R.id.downButton).setOnClickListener {
                    // boxesTotal can exceed the boxes already loaded. With 450 total and 200
                    // loaded, moving from index 199 to 200 makes loadBox fetch the next page
                    // first.
                    if (boxIndex < app.boxesTotal - 1) {
                        boxIndex++
                        loadBox()
                    }
                }
            }
            else {
                findViewById<TextView>(R.id.mainTitleLabel).visibility = View.GONE
                findViewById<ImageButton>(R.id.upButton).visibility = View.GONE
                findViewById<ImageButton>(R.id.downButton).visibility = View.GONE
            }
        else {
            findViewById<TextView>(R.id.mainTitleLabel).visibility = View.GONE
            findViewById<ImageButton>(R.id.upButton).visibility = View.GONE
            findViewById<ImageButton>(R.id.downButton).visibility = View.GONE
        }

        // Client, Sub-client and Agent users get no delivery date editing or photo upload, and the
        // same role check is passed to the gallery adapter.
        if ((app.user!!.role == "Client") || (app.user!!.role == "Sub-client") || (app.user!!.role == "Agent"))
            findViewById<Button>(R.id.deliveryDateButton).visibility = View.GONE
        else
            findViewById<Button>(R.id.deliveryDateButton).setOnClickListener {
                if (!this::box.isInitialized) return@setOnClickListener
                val dateString = box.deliveryDate
                val dateDialog = DateDialog(dateString)
                dateDialog.show(supportFragmentManager, null)
            }

        // The photo button is also hidden on devices without any camera.
        if ((app.user!!.role == "Client") || (app.user!!.role == "Sub-client") || (app.user!!.role == "Agent") ||
            !packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))
            findViewById<Button>(R.id.photoButton).visibility = View.GONE
        else
            findViewById<Button>(R.id.photoButton).setOnClickListener(uploadOnItemClickListener)

        // Snaps the horizontal gallery so each swipe stops on one image.
        PagerSnapHelper().attachToRecyclerView(findViewById(R.id.imageView))

        val adapter = VehicleImagesAdapter(this, images, !((app.user!!.role == "Client") ||
                (app.user!!.role == "Sub-client") ||(app.user!!.role == "Agent")))
        findViewById<RecyclerView>(R.id.imageView).adapter = adapter
        adapter.setOnItemClickListener(imageViewOnItemClickListener)
        findViewById<RecyclerView>(R.id.imageView).visibility = View.GONE

        findViewById<Button>(R.id.emailButton).setOnClickListener {
            if (!this::box.isInitialized) return@setOnClickListener
            val emailDialog = EmailDialog(box.clientEmail)
            emailDialog.show(supportFragmentManager, null)
        }

        loadBox()
    }

    /**
     * Cancelling the scope stops pending server calls so they do not update a destroyed screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Acts only when the camera screen reports at least one picked image, then refreshes the
        // box and its list thumbnail.
        if ((resultCode == RESULT_OK) && (requestCode == REQUEST_CODE_CAMERA) &&
            (data!!.getIntExtra("PickedCount", 0) > 0)) {
            loadBox()
            loadThumbnail()

            // box here is still the box already shown, since loadBox only starts the refresh. The
            // follow-up dialog is offered only for a known client email other than "TBD".
            if ((box.clientEmail != null) && (box.clientEmail != "TBD"))
                VehicleDialog(null, box).show(supportFragmentManager, null)
        }
    }

    override fun onInfoDialogAction(dialog: DialogFragment) {
        // Only dialogs shown with TAG_NAVIGATE_BACK close the screen, with RESULT_CANCELED; other
        // info dialogs are just dismissed.
        when (dialog.tag) {
            TAG_NAVIGATE_BACK -> {
                setResult(RESULT_CANCELED)
                finish()
            }
        }
    }

    override fun onConfirmDialogAction(dialog: DialogFragment, confirm: Boolean) {
        when (dialog.tag) {
            TAG_DELETE_IMAGE -> if (confirm) scope.launch {
                // imageIndex was set when the delete button was tapped, and imagesIDs is indexed
                // like the gallery images.
                val imageID = box.imagesIDs!![imageIndex]

                val logged = IVehicleImage.delete(imageID, app.cookie)?.logged
                if (logged == false)
                    navigateNotLogged()
                else if (logged == null)
                    showNotAccessible()
                else {
                    loadBox()
                    loadThumbnail()
                }
            }
        }
    }

    override fun onDateDialogAction(dialog: DialogFragment, dateString: String) {
        // The label shows the new date at once and is put back to the stored date if the server
        // returns a null logged; box.deliveryDate changes only on success.
        findViewById<TextView>(R.id.deliveryDateLabel).text = dateString

        scope.launch {
            val logged = IVehicle.saveDeliveryDate(box.id!!, dateString, app.cookie)?.logged
            if (logged == false)
                navigateNotLogged()
            else if (logged == null) {
                showNotAccessible()
                findViewById<TextView>(R.id.deliveryDateLabel).text = box.deliveryDate ?: ""
            }
            else
                box.deliveryDate = dateString
        }
    }

    override fun onEmailDialogAction(dialog: DialogFragment, recipient: String) {
        sendEmail(recipient)
    }

    override fun onVehicleDialogAction(dialog: DialogFragment, recipient: String?, keys: String?) {
        // A non-null recipient only acts as a go-ahead; the email goes to the box's client email,
        // and keys is not used.
        if (recipient != null)
            sendEmail(box.clientEmail!!)
    }

    /**
     * Shared by each gallery item and its delete button. The clicked view's tag holds the item
     * holder, which gives the position, and comparing the view with deleteButton picks between
     * confirming a delete and opening the full-screen viewer.
     */
    private val imageViewOnItemClickListener: View.OnClickListener = View.OnClickListener {
        val itemHolder: VehicleImagesAdapter.VehicleImagesItemHolder = it.tag as VehicleImagesAdapter.VehicleImagesItemHolder
        imageIndex = itemHolder.adapterPosition
        if (it == itemHolder.deleteButton) {
            val confirmDialog = ConfirmDialog("Do you want to delete the picture?")
            confirmDialog.show(supportFragmentManager, TAG_DELETE_IMAGE)
        }
        else {
            val intent = Intent(this, ImagesActivity::class.java)
            intent.putExtra("UnitID", box.id!!)
            if (box.clientEmail != null)
                intent.putExtra("ClientEmail", box.clientEmail)
            intent.putExtra("ImageIndex", imageIndex)
            intent.putExtra("Images", box.images!!)
            startActivity(intent)
        }
    }

    /**
     * Starts the camera screen for a result handled in onActivityResult. Client notes go along
     * only when they hold non-blank text.
     */
    private val uploadOnItemClickListener: View.OnClickListener = View.OnClickListener {
        if (!this::box.isInitialized) return@OnClickListener
        val intent = Intent(this, CameraActivity::class.java)
        intent.putExtra("UnitID", box.id!!)
        intent.putExtra("UnitType", "Box")
        intent.putExtra("PickedType", "Image")
        if ((box.clientNotes != null) && !box.clientNotes!!.isBlank())
            intent.putExtra("Notes", box.clientNotes)
        startActivityForResult(intent, REQUEST_CODE_CAMERA)
    }

    private fun sendEmail(recipient: String) {
        scope.launch {
            // The progress overlay shows "Sending ..." during the call and is hidden before the
            // result is checked.
            supportFragmentManager.findFragmentById(R.id.progressFragment)?.view?.findViewById<TextView>(R.id.progressLabel)!!.text = "Sending ..."
            supportFragmentManager.beginTransaction().show(supportFragmentManager.findFragmentById(R.id.progressFragment)!!).commit()

            val result = IVehicleEmail.send(box.id!!, recipient, app.cookie)
            supportFragmentManager.beginTransaction().hide(supportFragmentManager.findFragmentById(R.id.progressFragment)!!).commit()
            if (result?.logged == false)
                navigateNotLogged()
            else if ((result?.logged == null) || (result.sendEmailResult != true)) {
                val infoDialog = InfoDialog("Unable to send email.")
                infoDialog.show(supportFragmentManager, null)
            }
        }
    }

    private fun loadBox() {
        // Resets every field before the request, so the previous box's data is never shown while
        // the next one loads; single-box mode always reads "1 of 1".
        findViewById<TextView>(R.id.mainTitleLabel).text = if (boxID == null) "${(boxIndex + 1)} of ${app.boxesTotal}" else "1 of 1"
        findViewById<TextView>(R.id.descriptionLabel).text = "Description:"
        findViewById<TextView>(R.id.trackingNumberLabel).text = "Tracking #:"
        images.clear()
        findViewById<RecyclerView>(R.id.imageView).adapter!!.notifyDataSetChanged()
        findViewById<RecyclerView>(R.id.imageView).visibility = View.GONE
        findViewById<TextView>(R.id.shippingServiceLabel).text = ""
        findViewById<TextView>(R.id.buyerLabel).text = ""
        findViewById<TextView>(R.id.destinationPortLabel).text = ""
        findViewById<TextView>(R.id.purchaseDateLabel).text = ""
        findViewById<TextView>(R.id.purchasePriceLabel).text = ""
        findViewById<TextView>(R.id.clientNotesLabel).text = ""
        findViewById<TextView>(R.id.deliveryDateLabel).text = ""
        findViewById<TextView>(R.id.containerNumberLabel).text = ""
        findViewById<TextView>(R.id.bookingNumberLabel).text = ""
        findViewById<TextView>(R.id.lineLabel).text = ""
        findViewById<TextView>(R.id.shippedDateLabel).text = ""
        findViewById<TextView>(R.id.arrivalDateLabel).text = ""
        findViewById<TextView>(R.id.enteredDateLabel).text = ""
        findViewById<TextView>(R.id.enteredByLabel).text = ""
        findViewById<TextView>(R.id.statusLabel).text = ""
        findViewById<TextView>(R.id.accountManagerLabel).text = ""

        // Cancels a load still in flight, so fast up/down taps cannot let an older response
        // overwrite the newer box.
        loadJob?.cancel()
        loadJob = scope.launch {
            // Fetch the next page of boxes when the index is past the loaded list
            if ((boxID == null) && (boxIndex > app.boxes.size - 1))
                // Requests rows from the current list size through size + 199, a page of 200. With
                // 200 boxes loaded it asks for rows 200 to 399 and appends them.
                IBoxView.getList(status, terminalID, keyword, app.boxes.size, app.boxes.size + 199, app.cookie)?.let {
                    if (it.logged == false) {
                        navigateNotLogged()
                        return@launch
                    }
                    else if ((it.logged == null) || (it.boxes == null) || (it.boxes!!.size == 0)) {
                        // An empty page counts as a failure. With TAG_NAVIGATE_BACK, dismissing
                        // this dialog closes the screen with RESULT_CANCELED instead of leaving it
                        // showing an empty box. No box is fetched then.
                        showNotAccessible(TAG_NAVIGATE_BACK)
                        return@launch
                    }
                    else
                        app.boxes.addAll(it.boxes!!)
                } ?: run { showNotAccessible(TAG_NAVIGATE_BACK); return@launch }

            // The box id comes from the list entry in list mode or from the intent's BoxID.
            IBox.get(if (boxID == null) app.boxes[boxIndex].id!! else boxID!!, app.cookie)?.let {
                if (it.logged == false)
                    navigateNotLogged()
                else if (it.logged == null)
                    showNotAccessible()
                else if (it.box == null)
                    // A missing box also uses TAG_NAVIGATE_BACK and leaves the screen, while a
                    // null logged only reports the error and stays.
                    showNotAccessible(TAG_NAVIGATE_BACK)
                else {
                    // Assigning box first makes the guarded buttons and dialog callbacks work from
                    // here on.
                    box = it.box!!
                    findViewById<TextView>(R.id.descriptionLabel).text = box.description
                    findViewById<TextView>(R.id.trackingNumberLabel).text = "Tracking #: ${box.trackingNumber}"
                    // A box with no image list keeps the gallery hidden, since loadBox hid it when
                    // clearing.
                    if (box.images != null) {
                        images.addAll(box.images!!)
                        findViewById<RecyclerView>(R.id.imageView).adapter!!.notifyDataSetChanged()
                        findViewById<RecyclerView>(R.id.imageView).visibility = View.VISIBLE
                    }
                    findViewById<TextView>(R.id.shippingServiceLabel).text = box.shippingService
                    findViewById<TextView>(R.id.buyerLabel).text = box.buyer
                    findViewById<TextView>(R.id.destinationPortLabel).text = box.destinationPort ?: ""
                    findViewById<TextView>(R.id.purchaseDateLabel).text = box.purchaseDate
                    findViewById<TextView>(R.id.purchasePriceLabel).text = box.purchasePrice ?: ""
                    findViewById<TextView>(R.id.clientNotesLabel).text = box.clientNotes ?: ""
                    findViewById<TextView>(R.id.deliveryDateLabel).text = box.deliveryDate ?: ""
                    findViewById<TextView>(R.id.containerNumberLabel).text = box.containerNumber ?: ""
                    findViewById<TextView>(R.id.bookingNumberLabel).text = box.bookingNumber ?: ""
                    findViewById<TextView>(R.id.lineLabel).text = box.line ?: ""
                    findViewById<TextView>(R.id.shippedDateLabel).text = box.etsDate ?: ""
                    findViewById<TextView>(R.id.arrivalDateLabel).text = box.etaDate ?: ""
                    findViewById<TextView>(R.id.enteredDateLabel).text = box.enteredDate
                    findViewById<TextView>(R.id.enteredByLabel).text = box.enteredBy
                    findViewById<TextView>(R.id.statusLabel).text = box.status
                    findViewById<TextView>(R.id.accountManagerLabel).text = box.accountManager ?: ""
                }
            } ?: showNotAccessible()
        }

        // Runs right away, not after the coroutine, so the view jumps to the top as soon as a new
        // load starts.
        findViewById<ScrollView>(R.id.mainView).scrollTo(0, 0)
    }

    private fun loadThumbnail() {
        // List mode only: refreshes the cached thumbnail URL in app.boxes for the list screen, and
        // ignores any reply whose logged is not true.
        if (boxID == null)
            scope.launch {
                IVehicleImage.getGeneralThumbnailURL(app.boxes[boxIndex].id!!, app.cookie)?.let {
                    if (it.logged == true)
                        app.boxes[boxIndex].thumbnailURL = it.thumbnailURL
                }
            }
    }

    /**
     * With a null tag the dialog only informs; with TAG_NAVIGATE_BACK its dismissal also closes
     * this screen.
     */
    private fun showNotAccessible(tag: String? = null) {
        val infoDialog = InfoDialog(null, R.string.message_not_accessible)
        infoDialog.show(supportFragmentManager, tag)
    }

    private fun navigateNotLogged() {
        // Clearing the user before navigating marks the session as ended for the rest of the app.
        app.user = null
        app.navigateToRoot(this)
    }
}
