/*
 * Shows one vehicle's details, pictures and documents, and lets roles other than Client,
 * Sub-client and Agent change location, VIN and delivery date, upload photos or documents and
 * delete pictures. onCreate reads the entry mode from the intent, wires every listener and calls
 * loadVehicle. loadVehicle blanks all views at once, then fills them from the server in a
 * MainScope coroutine. Server calls share one result rule: logged false sends the user to the root
 * screen, and a null result shows the not-accessible dialog. Dialog answers come back through the
 * listener interfaces, matched by fragment tag, and camera uploads come back through
 * onActivityResult.
 */
package com.sollerel.cargoloopandroid

import adapters.VehicleImagesAdapter
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import classlib.IVehicle
import classlib.IVehicleDocument
import classlib.IVehicleEmail
import classlib.IVehicleImage
import classlib.IVehicleView
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * The vehicle detail for every role but Transporter. Opened from VehiclesActivity with VehicleIndex
 * (into app.vehicles) and the list's filters, so up/down can page through the list, or with
 * VehicleID alone (ShipmentActivity, HelpDeskTicketActivity) for one vehicle without up/down. A
 * changed location or VIN is saved when the user leaves the vehicle (VehicleActivitySaveAnd*.kt).
 */
class VehicleActivity : AppCompatActivity(), InfoDialog.InfoDialogListener, ConfirmDialog.ConfirmDialogListener,
    DateDialog.DateDialogListener, EmailDialog.EmailDialogListener, VehicleDialog.VehicleDialogListener {

    /**
     * The application object, which holds the user, the session cookie, the cached list rows
     * (vehicles) and the list's full count (vehiclesTotal).
     */
    lateinit var app: CargoLoop
    /**
     * Position in app.vehicles in list mode. It may point past the rows loaded so far, and
     * loadVehicle then fetches the next page before reading the row.
     */
    var vehicleIndex = 0
    /**
     * Non-null only in single-vehicle mode, and every list-related branch tests it for null.
     */
    private var vehicleID: Int? = null
    /**
     * Keyword, status and terminalID are the list's filters, passed back to IVehicleView.getList
     * when another page is needed. A missing extra leaves "" or null.
     */
    private var keyword = ""
    private var status = ""
    private var terminalID: Int? = null
    /**
     * Set only when a fetch in loadVehicle succeeds, so it still holds the previous vehicle while
     * the next one loads. Handlers that read it need at least one successful load.
     */
    private lateinit var vehicle: IVehicle
    /**
     * The same list object is given to the adapter, so it is only cleared and refilled in place,
     * each time followed by notifyDataSetChanged.
     */
    private val images = ArrayList<String>()
    /**
     * Adapter position of the picture last tapped.
     */
    private var imageIndex = 0
    /**
     * Which upload button was pressed last. It stays "Image" until another upload button is used.
     */
    private var pickedType = "Image"

    /**
     * MainScope runs on the main thread, so the coroutines can touch views directly between their
     * suspending server calls.
     */
    private val scope = MainScope()

    companion object {
        // Marks the CameraActivity result in onActivityResult.
        private const val REQUEST_CODE_CAMERA = 1
        // Dialog fragment tags, which come back through dialog.tag in the listener callbacks.
        private const val TAG_NAVIGATE_BACK = "1"
        private const val TAG_DELETE_IMAGE = "2"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vehicle)

        // Keeps the keyboard from opening for the VIN field when the screen first appears.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        // The progress overlay starts hidden and is shown only while an email is being sent.
        supportFragmentManager.beginTransaction().hide(supportFragmentManager.findFragmentById(R.id.progressFragment)!!).commit()

        // Requires the app's Application class to be CargoLoop, or this cast throws.
        app = applicationContext as CargoLoop

        // Two entry modes, as in BoxActivity: one vehicle by VehicleID, or an index into
        // app.vehicles with the list's filters, so further pages of that list can be fetched.
        if (intent.hasExtra("VehicleID"))
            vehicleID = intent.getIntExtra("VehicleID", 0)
        else {
            vehicleIndex = intent.getIntExtra("VehicleIndex", 0)
            keyword = intent.getStringExtra("Keyword") ?: ""
            status = intent.getStringExtra("Status") ?: ""
            if (intent.hasExtra("TerminalID"))
                // With no TerminalID extra, terminalID stays null and the page fetch sends no
                // terminal.
                terminalID = intent.getIntExtra("TerminalID", 0)
        }

        findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            // The save functions suspend, so back has to go through a coroutine to save before
            // leaving.
            scope.launch { saveAndFinish() }
        }

        findViewById<ImageView>(R.id.helpDeskButton).setOnClickListener {
            val intent = Intent(this, HelpDeskUnitActivity::class.java)
            // Reads vehicle, so the button works only after the first successful load.
            intent.putExtra("UnitID", vehicle.id)
            intent.putExtra("UnitType", "V")
            intent.putExtra("UnitCol1", vehicle.description)
            intent.putExtra("UnitCol2", vehicle.lotNumber)
            startActivity(intent)
        }

        // Up/down only page through a list of at least two vehicles.
        if (vehicleID == null && app.vehiclesTotal >= 2) {
            findViewById<ImageButton>(R.id.upButton).setOnClickListener { scope.launch { saveAndGoPrevious() } }
            findViewById<ImageButton>(R.id.downButton).setOnClickListener { scope.launch { saveAndGoNext() } }
        } else {
            findViewById<TextView>(R.id.mainTitleLabel).visibility = View.GONE
            findViewById<ImageButton>(R.id.upButton).visibility = View.GONE
            findViewById<ImageButton>(R.id.downButton).visibility = View.GONE
        }

        // Client, Sub-client and Agent users only look: no location (hidden in the list too), no
        // VIN change, delivery date, photos, documents or image deletes.
        val client = (app.user!!.role == "Client") || (app.user!!.role == "Sub-client") || (app.user!!.role == "Agent")
        if (client) {
            findViewById<LinearLayout>(R.id.locationView).visibility = View.GONE
            findViewById<EditText>(R.id.vinText).isEnabled = false
            findViewById<Button>(R.id.deliveryDateButton).visibility = View.GONE
        } else
            findViewById<Button>(R.id.deliveryDateButton).setOnClickListener {
                // The picked date comes back in onDateDialogAction.
                DateDialog(vehicle.deliveryDate).show(supportFragmentManager, null)
            }
        // Both fields share one listener, and Done on either one saves both through
        // checkToSaveLocationVIN.
        findViewById<EditText>(R.id.vinText).setOnEditorActionListener(textOnEditorActionListener)
        findViewById<EditText>(R.id.locationText).setOnEditorActionListener(textOnEditorActionListener)

        for (id in listOf(R.id.photoButton, R.id.titlesButton, R.id.billSalesButton, R.id.auctionDocumentsButton, R.id.taxFormsButton))
            // Every upload button is hidden for client roles and on devices with no camera.
            // Otherwise they all share one listener, which tells them apart by view id.
            if (client || !packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))
                findViewById<Button>(id).visibility = View.GONE
            else
                findViewById<Button>(id).setOnClickListener(uploadOnItemClickListener)

        // Snapping makes each swipe settle on a single image. The adapter keeps this same list.
        PagerSnapHelper().attachToRecyclerView(findViewById(R.id.imageView))
        // The third argument is true for every role except the client ones.
        val adapter = VehicleImagesAdapter(this, images, !client)
        findViewById<RecyclerView>(R.id.imageView).adapter = adapter
        // Taps on a picture or on its delete button both arrive in imageViewOnItemClickListener.
        adapter.setOnItemClickListener(imageViewOnItemClickListener)

        findViewById<Button>(R.id.emailButton).setOnClickListener {
            // The chosen recipient comes back in onEmailDialogAction.
            EmailDialog(vehicle.clientEmail).show(supportFragmentManager, null)
        }

        loadVehicle()
    }

    /**
     * Saves the location and the VIN when their text differs from the loaded vehicle's (null
     * counted as ""). Runs before every move away from the vehicle and on the Done key.
     */
    suspend fun checkToSaveLocationVIN() {
        // vehicle is lateinit, so this guard covers a Done or a leave before the first load has
        // finished.
        if (!this::vehicle.isInitialized)
            return
        // The text is trimmed, so "ABC " matches a stored "ABC" and is not sent again. A stored
        // null matches an empty field.
        val location = findViewById<EditText>(R.id.locationText).text.toString().trim()
        if (location != (vehicle.location ?: "")) {
            // logged true means saved. false means the session is gone. A null result means no
            // usable answer.
            val logged = IVehicle.saveLocation(vehicle.id!!, location, app.cookie)?.logged
            if (logged == false)
                navigateNotLogged()
            else if (logged == null) {
                showNotAccessible()
                // Putting the stored value back makes the field match the vehicle again, so the
                // next check does not resend the rejected text.
                findViewById<EditText>(R.id.locationText).setText(vehicle.location ?: "")
            } else {
                vehicle.location = location
                // The list shows the location, so its cached row is updated too.
                if (vehicleID == null)
                    // In list mode app.vehicles[vehicleIndex] is this vehicle's row.
                    // Single-vehicle mode has no such row.
                    app.vehicles[vehicleIndex].location = location
            }
        }
        val vin = findViewById<EditText>(R.id.vinText).text.toString().trim()
        if (vin != (vehicle.vin ?: "")) {
            // The VIN follows the same three outcomes. Only the loaded vehicle is updated, never
            // the list row.
            val logged = IVehicle.saveVin(vehicle.id!!, vin, app.cookie)?.logged
            if (logged == false)
                navigateNotLogged()
            else if (logged == null) {
                showNotAccessible()
                findViewById<EditText>(R.id.vinText).setText(vehicle.vin ?: "")
            } else
                vehicle.vin = vin
        }
    }

    /**
     * Returns before any data arrives. The synchronous reset means stale values of the previous
     * vehicle never show while the coroutine fetches.
     */
    fun loadVehicle() {
        // 1-based: index 0 of 12 reads "1 of 12".
        findViewById<TextView>(R.id.mainTitleLabel).text = if (vehicleID == null) "${vehicleIndex + 1} of ${app.vehiclesTotal}" else "1 of 1"
        // Placeholder texts until the fetch fills in the real description and lot number.
        findViewById<TextView>(R.id.descriptionLabel).text = "Description:"
        findViewById<TextView>(R.id.lotNumberLabel).text = "Lot #:"
        findViewById<EditText>(R.id.vinText).setText("")
        findViewById<EditText>(R.id.locationText).setText("")
        // The badge stays hidden unless one of the three hazard flags is set.
        findViewById<ImageView>(R.id.hazardousView).visibility = View.GONE
        // The previous vehicle's pictures are cleared before the fetch.
        images.clear()
        findViewById<RecyclerView>(R.id.imageView).adapter!!.notifyDataSetChanged()
        // The picture strip stays hidden when the vehicle has no images list.
        findViewById<RecyclerView>(R.id.imageView).visibility = View.GONE
        for (id in listOf(R.id.auctionLabel, R.id.auctionLocationLabel, R.id.buyerLabel, R.id.purchaseDateLabel,
                R.id.purchasePriceLabel, R.id.destinationPortLabel, R.id.clientNotesLabel, R.id.dispatcherNotesLabel,
                R.id.dispatchedDateLabel, R.id.deliveryDateLabel, R.id.operableLabel, R.id.keysLabel, R.id.titleLabel,
                R.id.containerNumberLabel, R.id.bookingNumberLabel, R.id.lineLabel, R.id.shippedDateLabel,
                R.id.arrivalDateLabel, R.id.enteredDateLabel, R.id.enteredByLabel, R.id.statusLabel, R.id.accountManagerLabel))
            findViewById<TextView>(id).text = ""
        // Keeps each document section's first label but empties it, and removes the rows added for
        // further documents.
        removeDocumentViews(findViewById(R.id.titlesView), findViewById(R.id.titlesLabel))
        removeDocumentViews(findViewById(R.id.billSalesView), findViewById(R.id.billSalesLabel))
        removeDocumentViews(findViewById(R.id.auctionDocumentsView), findViewById(R.id.auctionDocumentsLabel))
        removeDocumentViews(findViewById(R.id.taxFormsView), findViewById(R.id.taxFormsLabel))

        scope.launch {
            // The next page of the list is fetched when the index is past the loaded rows: with
            // 200 loaded and index 200 it asks for 200..399. An empty or failed page leaves.
            if ((vehicleID == null) && (vehicleIndex > app.vehicles.size - 1)) {
                // The two numbers are the first and last index of the page. With 400 rows loaded
                // it asks for 400 to 599, and the new rows are appended in order.
                val result = IVehicleView.getList(status, terminalID, keyword, app.vehicles.size, app.vehicles.size + 199, app.user!!.role, app.cookie)
                if (result?.logged == false) {
                    navigateNotLogged()
                    return@launch
                } else if ((result?.logged == null) || (result.vehicles == null)) {
                    showNotAccessible(TAG_NAVIGATE_BACK)
                    return@launch
                } else
                    app.vehicles.addAll(result.vehicles!!)
            }

            // In list mode the ID comes from the cached row, which the page fetch above has made
            // sure exists.
            val result = IVehicle.get(if (vehicleID == null) app.vehicles[vehicleIndex].id!! else vehicleID!!, app.user!!.role, app.cookie)
            if (result?.logged == false)
                navigateNotLogged()
            else if (result?.logged == null)
                // No answer shows the dialog without a tag, so the screen stays open with blank
                // fields. A missing vehicle closes the screen.
                showNotAccessible()
            else if (result.vehicle == null)
                showNotAccessible(TAG_NAVIGATE_BACK)
            else {
                vehicle = result.vehicle!!
                findViewById<TextView>(R.id.descriptionLabel).text = vehicle.description
                findViewById<TextView>(R.id.lotNumberLabel).text = "Lot #: ${vehicle.lotNumber}"
                findViewById<EditText>(R.id.vinText).setText(vehicle.vin ?: "")
                findViewById<EditText>(R.id.locationText).setText(vehicle.location ?: "")

                // One badge: hazardous, then hydrogen, then hybrid.
                if (vehicle.hazardous || vehicle.hybridHydrogen || vehicle.hybrid) {
                    findViewById<ImageView>(R.id.hazardousView).setImageResource(
                        if (vehicle.hazardous) R.drawable.ic_hazardous_electric
                        else if (vehicle.hybridHydrogen) R.drawable.ic_hazardous_hydrogen
                        else R.drawable.ic_hazardous_hybrid)
                    findViewById<ImageView>(R.id.hazardousView).visibility = View.VISIBLE
                }

                if (vehicle.images != null) {
                    // The adapter sees the new pictures because it holds this same list.
                    images.addAll(vehicle.images!!)
                    findViewById<RecyclerView>(R.id.imageView).adapter!!.notifyDataSetChanged()
                    findViewById<RecyclerView>(R.id.imageView).visibility = View.VISIBLE
                }

                findViewById<TextView>(R.id.auctionLabel).text = vehicle.auction
                findViewById<TextView>(R.id.auctionLocationLabel).text = vehicle.auctionLocation
                findViewById<TextView>(R.id.buyerLabel).text = vehicle.buyer
                findViewById<TextView>(R.id.purchaseDateLabel).text = vehicle.purchaseDate
                findViewById<TextView>(R.id.purchasePriceLabel).text = vehicle.purchasePrice ?: ""
                findViewById<TextView>(R.id.destinationPortLabel).text = vehicle.destinationPort ?: ""
                findViewById<TextView>(R.id.clientNotesLabel).text = vehicle.clientNotes ?: ""
                findViewById<TextView>(R.id.dispatcherNotesLabel).text = vehicle.dispatcherNotes ?: ""
                findViewById<TextView>(R.id.dispatchedDateLabel).text = vehicle.dispatchedDate ?: ""
                findViewById<TextView>(R.id.deliveryDateLabel).text = vehicle.deliveryDate ?: ""
                findViewById<TextView>(R.id.operableLabel).text = vehicle.operable ?: ""
                findViewById<TextView>(R.id.keysLabel).text = vehicle.keys ?: ""
                findViewById<TextView>(R.id.titleLabel).text = vehicle.title ?: ""
                // Each section gets its first document in the existing label and one new row per
                // further document.
                addDocumentViews(findViewById(R.id.titlesView), findViewById(R.id.titlesLabel), vehicle.titles)
                addDocumentViews(findViewById(R.id.billSalesView), findViewById(R.id.billSalesLabel), vehicle.billSales)
                addDocumentViews(findViewById(R.id.auctionDocumentsView), findViewById(R.id.auctionDocumentsLabel), vehicle.auctionDocuments)
                addDocumentViews(findViewById(R.id.taxFormsView), findViewById(R.id.taxFormsLabel), vehicle.taxForms)
                findViewById<TextView>(R.id.containerNumberLabel).text = vehicle.containerNumber ?: ""
                findViewById<TextView>(R.id.bookingNumberLabel).text = vehicle.bookingNumber ?: ""
                findViewById<TextView>(R.id.lineLabel).text = vehicle.line ?: ""
                findViewById<TextView>(R.id.shippedDateLabel).text = vehicle.etsDate ?: ""
                findViewById<TextView>(R.id.arrivalDateLabel).text = vehicle.etaDate ?: ""
                findViewById<TextView>(R.id.enteredDateLabel).text = vehicle.enteredDate
                findViewById<TextView>(R.id.enteredByLabel).text = vehicle.enteredBy
                findViewById<TextView>(R.id.statusLabel).text = vehicle.status
                findViewById<TextView>(R.id.accountManagerLabel).text = vehicle.accountManager ?: ""
            }
        }

        // Runs right away, before the coroutine has filled in the fields.
        findViewById<ScrollView>(R.id.mainView).scrollTo(0, 0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Reloaded only when the camera reports at least one upload. After photos the list
        // thumbnail is refreshed and, as in VehiclesActivity, VehicleDialog asks the keys question
        // and offers the client email.
        if ((resultCode == RESULT_OK) && (requestCode == REQUEST_CODE_CAMERA) &&
            (data!!.getIntExtra("PickedCount", 0) > 0)) {
            // loadVehicle returns at once, so the checks below read the vehicle as it was before
            // this reload.
            loadVehicle()
            if (pickedType == "Image") {
                loadThumbnail()
                // The dialog opens when keys is null or is neither of the first two unitKeys
                // values, or when a client email other than "TBD" is set. For example, keys equal
                // to unitKeys[0] with no client email shows nothing.
                if ((vehicle.keys == null) || ((vehicle.keys != IVehicle.unitKeys[0]) && (vehicle.keys != IVehicle.unitKeys[1])) ||
                    ((vehicle.clientEmail != null) && (vehicle.clientEmail != "TBD")))
                    VehicleDialog(vehicle).show(supportFragmentManager, null)
            }
        }
    }

    override fun onInfoDialogAction(dialog: DialogFragment) {
        // Only TAG_NAVIGATE_BACK acts. Info dialogs shown with a null tag simply close.
        when (dialog.tag) {
            TAG_NAVIGATE_BACK -> {
                // Tells the caller nothing was changed here.
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        }
    }

    override fun onConfirmDialogAction(dialog: DialogFragment, confirm: Boolean) {
        when (dialog.tag) {
            // A No answer does nothing. A Yes answer deletes on the server before the screen is
            // refreshed.
            TAG_DELETE_IMAGE -> if (confirm) scope.launch {
                // imageIndex was set by the image click listener before the dialog was shown.
                val logged = IVehicleImage.delete(vehicle.imagesIDs!![imageIndex], app.cookie)?.logged
                if (logged == false)
                    navigateNotLogged()
                else if (logged == null)
                    showNotAccessible()
                else {
                    // Reloading rebuilds the picture strip without the deleted picture, and the
                    // list row's cached thumbnail is fetched again.
                    loadVehicle()
                    loadThumbnail()
                }
            }
        }
    }

    override fun onDateDialogAction(dialog: DialogFragment, dateString: String) {
        // The label changes at once and goes back to the stored date when the save fails.
        findViewById<TextView>(R.id.deliveryDateLabel).text = dateString

        scope.launch {
            // The date string is sent exactly as DateDialog returned it.
            val logged = IVehicle.saveDeliveryDate(vehicle.id!!, dateString, app.cookie)?.logged
            if (logged == false)
                navigateNotLogged()
            else if (logged == null) {
                showNotAccessible()
                findViewById<TextView>(R.id.deliveryDateLabel).text = vehicle.deliveryDate ?: ""
            }
            else
                vehicle.deliveryDate = dateString
        }
    }

    override fun onEmailDialogAction(dialog: DialogFragment, recipient: String) {
        // Sends at once. The email goes through sendEmail like the one offered after photos.
        sendEmail(recipient)
    }

    override fun onVehicleDialogAction(dialog: DialogFragment, recipient: String?, keys: String?) {
        // VehicleDialog has saved the keys answer already.
        if (keys != null) {
            vehicle.keys = keys
            // Only the copy on screen is updated here.
            findViewById<TextView>(R.id.keysLabel).text = keys
        }
        // A null recipient means the email offer was declined.
        if (recipient != null)
            sendEmail(recipient)
    }

    private val imageViewOnItemClickListener = View.OnClickListener {
        // The adapter puts its item holder in each clicked view's tag.
        val holder = it.tag as VehicleImagesAdapter.VehicleImagesItemHolder
        // Kept for the confirm dialog, which reports back without the position.
        imageIndex = holder.adapterPosition
        // The delete button asks first. A tap anywhere else opens the full-screen viewer at this
        // position.
        if (it == holder.deleteButton)
            ConfirmDialog("Do you want to delete the picture?").show(supportFragmentManager, TAG_DELETE_IMAGE)
        else {
            val intent = Intent(this, ImagesActivity::class.java)
            intent.putExtra("UnitID", vehicle.id!!)
            if (vehicle.clientEmail != null)
                intent.putExtra("ClientEmail", vehicle.clientEmail)
            intent.putExtra("ImageIndex", imageIndex)
            // The viewer gets the vehicle's own image list together with the start index.
            intent.putExtra("Images", vehicle.images!!)
            startActivity(intent)
        }
    }

    /**
     * Photos, or one of the document types CameraActivity uploads for a vehicle. pickedType tells
     * onActivityResult which one came back.
     */
    private val uploadOnItemClickListener = View.OnClickListener {
        // The photo button falls through to "Image".
        pickedType = when (it.id) {
            R.id.titlesButton -> "Titles"
            R.id.billSalesButton -> "BillSales"
            R.id.auctionDocumentsButton -> "AuctionDocuments"
            R.id.taxFormsButton -> "TaxForms"
            else -> "Image"
        }
        val intent = Intent(this, CameraActivity::class.java)
        intent.putExtra("UnitID", vehicle.id!!)
        intent.putExtra("UnitType", "Vehicle")
        intent.putExtra("PickedType", pickedType)
        // Client notes go along only with photos, and only when they have non-blank text.
        if ((pickedType == "Image") && !vehicle.clientNotes.isNullOrBlank())
            intent.putExtra("Notes", vehicle.clientNotes)
        startActivityForResult(intent, REQUEST_CODE_CAMERA)
    }

    /**
     * Done hides the keyboard, saves in the background and returns true to consume the action. Any
     * other action returns false so the default handling runs.
     */
    private val textOnEditorActionListener = TextView.OnEditorActionListener { v, actionId, _ ->
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            hideKeyboard(v)
            scope.launch { checkToSaveLocationVIN() }
            return@OnEditorActionListener true
        }
        false
    }

    /**
     * The progress overlay is shown around IVehicleEmail.send and hidden before the result is
     * checked, so it also closes on a failure. A successful send shows no message.
     */
    private fun sendEmail(recipient: String) {
        scope.launch {
            supportFragmentManager.findFragmentById(R.id.progressFragment)?.view?.findViewById<TextView>(R.id.progressLabel)!!.text = "Sending ..."
            supportFragmentManager.beginTransaction().show(supportFragmentManager.findFragmentById(R.id.progressFragment)!!).commit()

            val result = IVehicleEmail.send(vehicle.id!!, recipient, app.cookie)
            supportFragmentManager.beginTransaction().hide(supportFragmentManager.findFragmentById(R.id.progressFragment)!!).commit()
            if (result?.logged == false)
                navigateNotLogged()
            else if ((result?.logged == null) || (result.sendEmailResult != true))
                InfoDialog("Unable to send email.").show(supportFragmentManager, null)
        }
    }

    /**
     * Rows with a null tag, such as the layout's own label, are kept. With three documents, the
     * rows tagged 1 and 2 are removed.
     */
    private fun removeDocumentViews(parentView: LinearLayout, first: TextView) {
        first.text = ""
        // The rows added for documents 1 and up carry their index as the tag.
        for (view in parentView.children.toList())
            if ((view.tag != null) && (view.tag as Int > 0))
                parentView.removeView(view)
    }

    /**
     * A null list leaves the section as removeDocumentViews left it. For three documents, document
     * 0 goes into the label and rows tagged 1 and 2 are appended after it.
     */
    private fun addDocumentViews(parentView: LinearLayout, first: TextView, documents: ArrayList<IVehicleDocument>?) {
        if (documents != null) {
            first.text = documents[0].file
            first.setOnClickListener { openDocument(documents[0].url) }
            for (i in 1 until documents.size) {
                val view = TextView(this)
                view.tag = i
                view.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                view.text = documents[i].file
                // Each row's click handler captures its own index i.
                view.setOnClickListener { openDocument(documents[i].url) }
                parentView.addView(view)
            }
        }
    }

    private fun openDocument(url: String?) {
        // Nothing happens when no installed app can show the URL.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // resolveActivity returns null when no installed app handles ACTION_VIEW for this URI.
        if (intent.resolveActivity(packageManager) != null)
            startActivity(intent)
    }

    private fun loadThumbnail() {
        // The thumbnail is cached on the list row, so a vehicle opened by VehicleID has none.
        if (vehicleID == null)
            scope.launch {
                IVehicleImage.getGeneralThumbnailURL(app.vehicles[vehicleIndex].id!!, app.cookie)?.let {
                    // A failed or logged-out answer is ignored, and the old thumbnail stays.
                    if (it.logged == true)
                        app.vehicles[vehicleIndex].thumbnailURL = it.thumbnailURL
                }
            }
    }

    /**
     * A null tag makes the dialog only close. TAG_NAVIGATE_BACK also finishes the screen when it
     * is dismissed.
     */
    private fun showNotAccessible(tag: String? = null) {
        InfoDialog(null, R.string.message_not_accessible).show(supportFragmentManager, tag)
    }

    private fun navigateNotLogged() {
        // The user is cleared first, so the home screen shows a logged-out state.
        app.user = null
        app.navigateToRoot(this)
    }

    private fun hideKeyboard(view: View) {
        // Focus is cleared before the keyboard is hidden, so no field is left focused without a
        // keyboard.
        view.clearFocus()
        (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    // Hides the keyboard when a finger lifts outside the focused text field.
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Only a lifted finger is checked. The event always goes on to super, so the tap itself
        // still reaches its view.
        if (event.action == MotionEvent.ACTION_UP) {
            val v = currentFocus
            if (v is EditText) {
                val outRect = Rect()
                // getGlobalVisibleRect and rawX/rawY are both in screen coordinates, so they can
                // be compared directly.
                v.getGlobalVisibleRect(outRect)
                if (!outRect.contains(event.rawX.toInt(), event.rawY.toInt()))
                    hideKeyboard(v)
            }
        }
        return super.dispatchTouchEvent(event)
    }
}
