/*
 * Shows one shipment's details, images, units and documents, either for a single shipment passed
 * by ID or for one entry of a shared, paged shipment list that the up and down buttons step
 * through. onCreate reads the intent extras, wires the buttons and the two RecyclerViews, then
 * calls loadShipment, which clears every field, cancels any earlier load and refetches on a
 * main-thread coroutine scope. Photo, camera, unit and delete actions come back through
 * onActivityResult or dialog callbacks and reload the shipment when it may have changed. A reply
 * whose logged flag is false clears the user and returns to the root, while a null flag shows a
 * not-accessible dialog. The shipment field stays uninitialized until the first successful load,
 * so several handlers check it before use.
 */
package com.sollerel.cargoloopandroid

import adapters.ShipmentImagesAdapter
import adapters.ShipmentUnitsAdapter

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import classlib.ILoggedResult
import classlib.IShipment
import classlib.IShipmentDocument
import classlib.IShipmentEmail
import classlib.IShipmentImage
import classlib.IShipmentView
import classlib.IUnit
import classlib.IVehicleImage

import android.widget.ScrollView
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ShipmentActivity : AppCompatActivity(), InfoDialog.InfoDialogListener, ConfirmDialog.ConfirmDialogListener,
    EmailDialog.EmailDialogListener, ShipmentPhotoDialog.ShipmentPhotoDialogListener {

    /**
     * Main-thread coroutine scope for every server call; onDestroy cancels it, so pending loads
     * and sends stop with the activity.
     */
    private val scope = MainScope()
    /**
     * The running loadShipment coroutine. A newer load cancels it, so only the shipment last asked
     * for is shown.
     */
    private var loadJob: Job? = null
    /**
     * Application object that holds the user, the session cookie, the shared shipment cache and
     * the list's total count.
     */
    private lateinit var app: CargoLoop

    /**
     * Non-null only when the intent carries ShipmentID, which selects single-shipment mode; in
     * that mode the list index and the filter fields below are unused.
     */
    private var shipmentID: Int? = null
    /**
     * Zero-based position in app.shipments in list mode; the title shows it plus one, so index 0
     * of 350 reads "1 of 350".
     */
    private var shipmentIndex = 0
    /**
     * Filters passed unchanged to IShipmentView.getList whenever another page of the list is
     * fetched; a missing TerminalID extra leaves this null rather than 0.
     */
    private var terminalID: Int? = null
    private var keyword = ""
    private var status = ""
    /**
     * Assigned only after IShipment.get returns a shipment; reading it earlier throws, hence the
     * isInitialized checks in the button handlers.
     */
    private lateinit var shipment: IShipment
    /**
     * Backing list handed to ShipmentImagesAdapter; every clear or addAll must be followed by
     * notifyDataSetChanged so the adapter matches it.
     */
    private val images: ArrayList<String> = ArrayList()
    /**
     * Set by uploadOnItemClickListener and read in onActivityResult, where only "Image" refreshes
     * the cached thumbnail.
     */
    private var pickedType = "Image"

    /**
     * Backing list of ShipmentUnitsAdapter, kept in step with notifyDataSetChanged like images.
     */
    private val units: ArrayList<IUnit> = ArrayList()
    /**
     * These view properties call findViewById on every read instead of caching, so they work only
     * after setContentView in onCreate.
     */
    private val backButton: View get() = findViewById(R.id.backButton)
    private val helpDeskButton: View get() = findViewById(R.id.helpDeskButton)
    private val upButton: View get() = findViewById(R.id.upButton)
    private val downButton: View get() = findViewById(R.id.downButton)
    private val loadingListButton: View get() = findViewById(R.id.loadingListButton)
    private val billLadingsButton: View get() = findViewById(R.id.billLadingsButton)
    private val validatedTitlesButton: View get() = findViewById(R.id.validatedTitlesButton)
    private val photoButton: View get() = findViewById(R.id.photoButton)
    private val emailButton: View get() = findViewById(R.id.emailButton)
    private val mainTitleLabel: TextView get() = findViewById(R.id.mainTitleLabel)
    private val bookingNumberLabel: TextView get() = findViewById(R.id.bookingNumberLabel)
    private val containerNumberLabel: TextView get() = findViewById(R.id.containerNumberLabel)
    private val sealNumberLabel: TextView get() = findViewById(R.id.sealNumberLabel)
    private val terminalLabel: TextView get() = findViewById(R.id.terminalLabel)
    private val destinationPortLabel: TextView get() = findViewById(R.id.destinationPortLabel)
    private val departureDateLabel: TextView get() = findViewById(R.id.departureDateLabel)
    private val arrivalDateLabel: TextView get() = findViewById(R.id.arrivalDateLabel)
    private val lineLabel: TextView get() = findViewById(R.id.lineLabel)
    private val loadingListLabel: TextView get() = findViewById(R.id.loadingListLabel)
    private val billLadingsLabel: TextView get() = findViewById(R.id.billLadingsLabel)
    private val validatedTitlesLabel: TextView get() = findViewById(R.id.validatedTitlesLabel)
    private val imageView: RecyclerView get() = findViewById(R.id.imageView)
    private val unitView: RecyclerView get() = findViewById(R.id.unitView)
    private val loadingListView: LinearLayout get() = findViewById(R.id.loadingListView)
    private val billLadingsView: LinearLayout get() = findViewById(R.id.billLadingsView)
    private val validatedTitlesView: LinearLayout get() = findViewById(R.id.validatedTitlesView)
    private val mainView: ScrollView get() = findViewById(R.id.mainView)
    /**
     * Adapter position of the last tapped image; onConfirmDialogAction uses it to pick which image
     * to delete.
     */
    private var imageIndex = 0
    private var unitIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shipment)
        // The progress fragment comes from the layout and starts hidden; sendEmail shows and hides
        // it. The !! requires the layout to contain it.
        supportFragmentManager.beginTransaction()
            .hide(supportFragmentManager.findFragmentById(R.id.progressFragment)!!).commit()
        app = applicationContext as CargoLoop

        // A ShipmentID extra takes precedence; only without it are the list-mode index, keyword,
        // status and terminal read.
        if (intent.hasExtra("ShipmentID")) {
            shipmentID = intent.getIntExtra("ShipmentID", 0)
        } else {
            shipmentIndex = intent.getIntExtra("ShipmentIndex", 0)
            keyword = intent.getStringExtra("Keyword") ?: ""
            status = intent.getStringExtra("Status") ?: ""
            if (intent.hasExtra("TerminalID")) {
                terminalID = intent.getIntExtra("TerminalID", 0)
            }
        }

        backButton.setOnClickListener {
            // Plain back returns RESULT_OK, while dismissing a TAG_NAVIGATE_BACK dialog returns
            // RESULT_CANCELED.
            setResult(RESULT_OK)
            finish()
        }
        helpDeskButton.setOnClickListener {
            // The shipment buttons do nothing until the first shipment has loaded.
            if (!this::shipment.isInitialized) return@setOnClickListener
            val intent = Intent(this, HelpDeskUnitActivity::class.java)
            intent.putExtra("UnitID", shipment.id)
            intent.putExtra("UnitType", "C")
            intent.putExtra("UnitCol1", shipment.bookingNumber)
            intent.putExtra("UnitCol2", shipment.containerNumber ?: "")
            startActivity(intent)
        }

        // Paging is enabled only in list mode with at least two shipments. Down stops at
        // shipmentsTotal minus one, which can lie beyond the cache: with a total of 350 and 200
        // cached, stepping from 199 to 200 makes loadShipment fetch the next page.
        if (shipmentID == null && app.shipmentsTotal >= 2) {
            upButton.setOnClickListener {
                if (shipmentIndex > 0) {
                    shipmentIndex--
                    loadShipment()
                }
            }
            downButton.setOnClickListener {
                if (shipmentIndex < app.shipmentsTotal - 1) {
                    shipmentIndex++
                    loadShipment()
                }
            }
        } else {
            mainTitleLabel.visibility = View.GONE
            upButton.visibility = View.GONE
            downButton.visibility = View.GONE
        }

        // app.user must be set before this screen opens. Client, Sub-client and Agent users, and
        // devices without a camera, get no upload buttons; all other users share one listener that
        // tells the buttons apart by identity.
        val user = app.user!!
        if (user.role == "Client" || user.role == "Sub-client" || user.role == "Agent" ||
            !packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            loadingListButton.visibility = View.GONE
            billLadingsButton.visibility = View.GONE
            validatedTitlesButton.visibility = View.GONE
            photoButton.visibility= View.GONE
        } else {
            loadingListButton.setOnClickListener(uploadOnItemClickListener)
            billLadingsButton.setOnClickListener(uploadOnItemClickListener)
            validatedTitlesButton.setOnClickListener(uploadOnItemClickListener)
            photoButton.setOnClickListener(uploadOnItemClickListener)
        }

        // Image view.
        PagerSnapHelper().attachToRecyclerView(imageView)
        // Deletion depends on role alone, so a user without a camera may still delete images.
        val allowDelete = user.role != "Client" && user.role != "Sub-client" && user.role != "Agent"
        val imageAdapter = ShipmentImagesAdapter(this, images, allowDelete)
        imageView.adapter = imageAdapter
        imageAdapter.setOnItemClickListener(imageViewOnItemClickListener)
        // Both lists start hidden and become visible only when a loaded shipment carries images or
        // units.
        imageView.visibility = View.GONE

        // Unit view.
        unitView.addItemDecoration(DividerItemDecoration(this, RecyclerView.VERTICAL))
        val unitAdapter = ShipmentUnitsAdapter(this, units)
        unitView.adapter = unitAdapter
        unitAdapter.setOnItemClickListener(unitViewOnItemClickListener)
        unitView.visibility = View.GONE

        emailButton.setOnClickListener{
            if (!this::shipment.isInitialized) return@setOnClickListener
            // The dialog is prefilled with the client's address; the chosen recipient comes back
            // through onEmailDialogAction.
            EmailDialog(shipment.clientEmail).show(supportFragmentManager, null)
        }

        // First load; later loads come from paging, returning screens and deletions.
        loadShipment()
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }

    /**
     * Routes returning screens by request code: the shipment photo screen always triggers a reload
     * and, on RESULT_OK, chains straight into the container camera. The camera reloads only when
     * it reports at least one picked item, and the unit screens always reload because the unit may
     * have changed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_SHIPMENT_PHOTO) {
            loadShipment()
            if (resultCode == RESULT_OK) {
                takeContainerPhoto()
            }
        } else if (requestCode == REQUEST_CODE_CAMERA) {
            if (resultCode == RESULT_OK) {
                val pickedCount = data!!.getIntExtra("PickedCount", 0)
                if (pickedCount > 0) {
                    loadShipment()
                    // Only general images affect the list thumbnail, so document uploads skip the
                    // refresh.
                    if (pickedType == "Image") {
                        loadThumbnail()
                    }
                }
            }
        } else if (requestCode == REQUEST_CODE_UNIT) {
            loadShipment()
        }
    }

    /**
     * Reached only through ShipmentPhotoDialog, which the guarded upload listener opens after the
     * shipment has loaded.
     */
    private fun takeIndividualPhoto() {
        val intent = Intent(this, ShipmentPhotoActivity::class.java)
        intent.putExtra("ShipmentID", shipment.id)
        startActivityForResult(intent, REQUEST_CODE_SHIPMENT_PHOTO)
    }

    /**
     * Opens the camera for general shipment images; loading instructions go along as Notes only
     * when they contain non-blank text.
     */
    private fun takeContainerPhoto() {
        val intent = Intent(this, CameraActivity::class.java)
        intent.putExtra("UnitID", shipment.id)
        intent.putExtra("UnitType", "Shipment")
        intent.putExtra("PickedType", "Image")
        if (shipment.loadingInstructions != null && shipment.loadingInstructions!!.isNotBlank()) {
            intent.putExtra("Notes", shipment.loadingInstructions!!)
        }
        startActivityForResult(intent, REQUEST_CODE_CAMERA)
    }

    // ShipmentPhotoDialogListener callback.
    override fun onShipmentPhotoDialogAction(dialog: DialogFragment, actionID: Int?) {
        // Action 0 takes an individual photo and 1 the container photo; any other value, including
        // null, is ignored.
        when (actionID) {
            0 -> takeIndividualPhoto()
            1 -> takeContainerPhoto()
        }
    }

    // InfoDialogListener callback.
    override fun onInfoDialogAction(dialog: DialogFragment) {
        // Only dialogs shown with TAG_NAVIGATE_BACK close the screen; untagged info dialogs do
        // nothing when acknowledged.
        when (dialog.tag) {
            TAG_NAVIGATE_BACK -> {
                setResult(RESULT_CANCELED)
                finish()
            }
        }
    }

    // ConfirmDialogListener callback.
    override fun onConfirmDialogAction(dialog: DialogFragment, confirm: Boolean) {
        when (dialog.tag) {
            TAG_DELETE_IMAGE -> {
                if (confirm) {
                    scope.launch {
                        val result: ILoggedResult?
                        if (shipment.imagesIsVehicle!![imageIndex]) {
                            result = IVehicleImage.delete(shipment.imagesIDs!![imageIndex], app.cookie)
                        } else {
                            result = IShipmentImage.delete(shipment.imagesIDs!![imageIndex], app.cookie)
                        }
                        // A false logged flag ends the session, a null result or flag shows the
                        // not-accessible dialog, and a success reloads the shipment and refreshes
                        // the cached thumbnail.
                        if (result?.logged == false) {
                            navigateNotLogged()
                        } else if (result?.logged == null) {
                            showNotAccessible()
                        } else {
                            loadShipment()
                            loadThumbnail()
                        }
                    }
                }
            }
        }
    }

    // EmailDialogListener callback.
    override fun onEmailDialogAction(dialog: DialogFragment, recipient: String) {
        sendEmail(recipient)
    }

    private fun sendEmail(recipient: String) {
        scope.launch {
            val progressFragment = supportFragmentManager.findFragmentById(R.id.progressFragment)!!
            (progressFragment.view?.findViewById<TextView>(R.id.progressLabel) as TextView).text = "Sending ..."
            supportFragmentManager.beginTransaction().show(progressFragment).commit()
            // The progress overlay stays visible for the whole request and is hidden before any
            // result dialog appears.
            val result = IShipmentEmail.send(shipment.id!!, recipient, app.cookie)
            supportFragmentManager.beginTransaction().hide(progressFragment).commit()
            // A false logged flag means the session is gone. Anything but a confirmed send shows
            // the error; a successful send shows no message.
            if (result?.logged == false) {
                navigateNotLogged()
            } else if (result?.logged == null || result.sendEmailResult != true) {
                InfoDialog("Unable to send email.").show(supportFragmentManager, null)
            }
        }
    }

    /**
     * Resets every label, list and document row synchronously before launching the fetch, so the
     * previous shipment never stays on screen, and the fields stay blank if the fetch fails.
     */
    private fun loadShipment() {
        mainTitleLabel.text = if (shipmentID == null) {
            "${shipmentIndex + 1} of ${app.shipmentsTotal}";
        } else {
            "1 of 1"
        }
        bookingNumberLabel.text = "Booking #:"
        containerNumberLabel.text = "Container #:"
        images.clear()
        // The adapter is notified right after clearing so it never binds positions that no longer
        // exist.
        imageView.adapter!!.notifyDataSetChanged()
        imageView.visibility = View.GONE
        sealNumberLabel.text = ""
        terminalLabel.text = ""
        destinationPortLabel.text = ""
        departureDateLabel.text = ""
        arrivalDateLabel.text = ""
        lineLabel.text = ""
        loadingListLabel.text = ""
        billLadingsLabel.text = ""
        validatedTitlesLabel.text = ""
        units.clear()
        unitView.adapter!!.notifyDataSetChanged()
        unitView.visibility = View.GONE
        removeDocumentViews(loadingListView, loadingListLabel)
        removeDocumentViews(billLadingsView, billLadingsLabel)
        removeDocumentViews(validatedTitlesView, validatedTitlesLabel)
        // Cancelling the previous job keeps a slower, older response from overwriting the shipment
        // asked for last.
        loadJob?.cancel()
        loadJob = scope.launch {
            // In list mode the shared shipment cache is filled lazily. When the index is past the
            // last cached entry, the next page of 200 is fetched, starting at the cache size. For
            // example, with 200 cached and index 200, rows 200 to 399 are requested. An empty page
            // counts as not accessible, and no shipment is fetched after a failed page.
            if (shipmentID == null && shipmentIndex > app.shipments.size - 1) {
                val offset = app.shipments.size
                val result = IShipmentView.getList(status, terminalID, keyword, offset,
                    offset + 199, app.cookie)
                if (result?.logged == false) {
                    navigateNotLogged()
                    return@launch
                } else if (result?.logged != null && result.shipments != null) {
                    if (result.shipments!!.size != 0) {
                        app.shipments.addAll(result.shipments!!)
                    } else {
                        showNotAccessible(TAG_NAVIGATE_BACK)
                        return@launch
                    }
                } else {
                    showNotAccessible(TAG_NAVIGATE_BACK)
                    return@launch
                }
            }
            // The ID comes from the cached list entry in list mode or from the intent in single
            // mode.
            val result = IShipment.get(if (shipmentID == null) {
                    app.shipments[shipmentIndex].id!!
                } else {
                    shipmentID!!
                }, app.cookie)
            // Same three-way handling as elsewhere; a logged reply without a shipment closes the
            // screen when its dialog is dismissed.
            if (result?.logged == false) {
                navigateNotLogged()
            } else if (result?.logged == null) {
                showNotAccessible()
            } else if (result.shipment == null) {
                showNotAccessible(TAG_NAVIGATE_BACK)
            } else {
                // The only place shipment is assigned, which makes the isInitialized guards pass
                // from here on.
                shipment = result.shipment!!
                bookingNumberLabel.text = "Booking #: ${shipment.bookingNumber}"
                if (shipment.containerNumber != null) {
                    containerNumberLabel.text = "Container #: ${shipment.containerNumber}"
                }
                if (shipment.images != null) {
                    images.addAll(shipment.images!!)
                    imageView.adapter!!.notifyDataSetChanged()
                    imageView.visibility = View.VISIBLE
                }
                sealNumberLabel.text = shipment.sealNumber ?: ""
                terminalLabel.text = shipment.terminal ?: ""
                destinationPortLabel.text = shipment.destinationPort
                departureDateLabel.text = shipment.etsDate ?: ""
                arrivalDateLabel.text = shipment.etaDate ?: ""
                lineLabel.text = shipment.line ?: ""
                if (shipment.units != null) {
                    units.addAll(shipment.units!!)
                    unitView.adapter!!.notifyDataSetChanged()
                    unitView.visibility = View.VISIBLE
                }
                // Each document group fills its layout label and appends extra rows;
                // removeDocumentViews above has already cleared the previous shipment's rows.
                addDocumentViews(loadingListView, loadingListLabel, shipment.loadingList)
                addDocumentViews(billLadingsView, billLadingsLabel, shipment.billLadings)
                addDocumentViews(validatedTitlesView, validatedTitlesLabel, shipment.validatedTitles)
            }
        }
        // Runs before the coroutine body, since launch only schedules it on the main dispatcher,
        // so the page scrolls to the top while data is still loading.
        mainView.scrollTo(0, 0)
    }

    /**
     * The layout's label is reused for the first document, and the added rows carry tags 1 and up;
     * only those are removed, so children with no tag or a tag of 0 or less stay.
     */
    private fun removeDocumentViews(parentView: LinearLayout, first: TextView) {
        first.text = ""
        // Iterate over a copy so that removing views does not skip any.
        for (view in parentView.children.toList()) {
            if (view.tag != null && view.tag as Int > 0) {
                parentView.removeView(view)
            }
        }
    }

    /**
     * With three documents the label shows document 0 and two rows tagged 1 and 2 are appended;
     * each loop pass binds its own i, so each row opens its own URL. A null or empty list leaves
     * the label blank.
     */
    private fun addDocumentViews(parentView: LinearLayout, first: TextView, documents: ArrayList<IShipmentDocument>?) {
        if (documents != null && documents.size > 0) {
            first.text = documents[0].file
            first.setOnClickListener { openDocument(documents[0].url) }
            for (i in 1 until  documents.size) {
                val view = TextView(this)
                view.tag = i
                view.width = ViewGroup.LayoutParams.MATCH_PARENT
                view.height = ViewGroup.LayoutParams.WRAP_CONTENT
                view.text = documents[i].file
                view.setOnClickListener { openDocument(documents[i].url) }
                parentView.addView(view)
            }
        }
    }

    /**
     * Opens the document only when some installed app can view the URI; otherwise the tap does
     * nothing.
     */
    private fun openDocument(url: String?) {
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        }
    }

    /**
     * The adapter stores the item holder in the view's tag, and one listener serves both the image
     * and its delete button, told apart by comparing with holder.deleteButton. Delete asks for
     * confirmation under TAG_DELETE_IMAGE; a plain tap opens ImagesActivity at that index with all
     * image URLs.
     */
    private val imageViewOnItemClickListener = View.OnClickListener {
        val holder = it.tag as ShipmentImagesAdapter.ShipmentImagesItemHolder
        imageIndex = holder.adapterPosition
        if (it == holder.deleteButton) {
            ConfirmDialog("Do you want to delete the picture?").show(supportFragmentManager, TAG_DELETE_IMAGE)
        } else {
            val intent = Intent(this, ImagesActivity::class.java)
            intent.putExtra("ImageIndex", imageIndex)
            intent.putExtra("Images", shipment.images!!)
            this.startActivity(intent)
        }
    }

    /**
     * List mode only: refreshes the cached entry's thumbnailURL; a reply that is not logged is
     * ignored without a message.
     */
    private fun loadThumbnail() {
        if (shipmentID == null) {
            scope.launch {
                val result = IShipmentImage.getGeneralThumbnailURL(app.shipments[shipmentIndex].id!!,
                    app.cookie)
                if (result?.logged == true) {
                    app.shipments[shipmentIndex].thumbnailURL = result.thumbnailURL
                }
            }
        }
    }

    /**
     * Units of type "Part" open BoxActivity and all others VehicleActivity; both return under
     * REQUEST_CODE_UNIT, which triggers a reload.
     */
    private val unitViewOnItemClickListener = View.OnClickListener {
        val holder = it.tag as ShipmentUnitsAdapter.ShipmentUnitsItemHolder
        unitIndex = holder.adapterPosition
        if (units[unitIndex].unitType == "Part") {
            val intent = Intent(this, BoxActivity::class.java)
            intent.putExtra("BoxID", units[unitIndex].id!!)
            startActivityForResult(intent, REQUEST_CODE_UNIT)
        } else {
            val intent = Intent(this, VehicleActivity::class.java)
            intent.putExtra("VehicleID", units[unitIndex].id!!)
            startActivityForResult(intent, REQUEST_CODE_UNIT)
        }
    }

    private val uploadOnItemClickListener = View.OnClickListener {
        if (!this::shipment.isInitialized) return@OnClickListener
        // Buttons are compared by identity; the photo button falls through to "Image".
        pickedType = if (it == loadingListButton) {
            "LoadingList"
        } else if (it == billLadingsButton) {
            "BillLadings"
        } else if (it == validatedTitlesButton) {
            "ValidatedTitles"
        } else {
            "Image"
        }
        if (pickedType == "Image") {
            // The user's useNewPhotoInterface setting chooses between the individual-or-container
            // dialog and going straight to the container camera.
            if (app.user!!.useNewPhotoInterface) {
                ShipmentPhotoDialog().show(supportFragmentManager, null)
            } else {
                takeContainerPhoto()
            }
        } else {
            val intent = Intent(this, CameraActivity::class.java)
            intent.putExtra("UnitID", shipment.id)
            intent.putExtra("UnitType", "Shipment")
            intent.putExtra("PickedType", pickedType)
            if (pickedType == "Image" && shipment.loadingInstructions != null && shipment.loadingInstructions!!.isNotBlank()) {
                intent.putExtra("Notes", shipment.loadingInstructions!!)
            }
            startActivityForResult(intent, REQUEST_CODE_CAMERA)
        }
    }

    /**
     * Passing TAG_NAVIGATE_BACK makes acknowledging the dialog close the screen through
     * onInfoDialogAction.
     */
    private fun showNotAccessible(tag: String? = null) {
        InfoDialog(null, R.string.message_not_accessible).show(supportFragmentManager, tag)
    }

    /**
     * Clearing the user before leaving means later screens see no signed-in user and must sign in
     * again.
     */
    private fun navigateNotLogged() {
        app.user = null
        app.navigateToRoot(this)
    }

    /**
     * The tags are fragment tags used to tell dialogs apart in the callbacks, and the request
     * codes route results in onActivityResult.
     */
    companion object {
        private const val TAG_NAVIGATE_BACK = "1"
        private const val TAG_DELETE_IMAGE = "2"
        private const val REQUEST_CODE_CAMERA = 2
        private const val REQUEST_CODE_UNIT = 1
        private const val REQUEST_CODE_SHIPMENT_PHOTO = 5
    }
}
