/*
 * Takes photos with CameraX or picks up to five images from the gallery, scales each to a JPEG and
 * uploads it to the server endpoint chosen by the unitType and pickedType intent extras. onCreate
 * reads those extras and checks the camera permission, then starts the camera; takePhoto and the
 * media picker both send their bytes through scaleAndCrop and then uploadImage. A successful
 * upload appends the returned ID to pickedIDs, its bytes to the application-wide pickedImages
 * list, and refreshes the "uploaded" label. pickedIDs is the state the rest of the screen shares:
 * Complete reports its size to the caller, Cancel deletes those IDs on the server, and the review
 * screen may replace them. All coroutines run in a MainScope that is cancelled in onDestroy.
 */
package com.sollerel.cargoloopandroid

import adapters.ShipmentPhotoUnitsAdapter

import android.Manifest
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.OrientationEventListener
import android.view.Surface
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView

import classlib.IBookingImage
import classlib.IBookingImageUploadResult
import classlib.IImageUploadResult
import classlib.IShipmentDocument
import classlib.IShipmentImage
import classlib.ITicketImage
import classlib.ITicketMessageViewSaveResult
import classlib.IUnit
import classlib.IVehicleDocument
import classlib.IVehicleImage

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.nio.ByteBuffer

/**
 * Also implements InfoDialogListener so the info and error dialogs it shows can call back, though
 * the callback does nothing.
 */
class CameraActivity : AppCompatActivity(), InfoDialog.InfoDialogListener {
    lateinit var app: CargoLoop
    var imageCapture: ImageCapture? = null
    /**
     * Passed only to IVehicleImage.change as the image being replaced; stays 0 when the caller
     * sends no ImageID.
     */
    private var imageID: Int = 0
    /**
     * Read only by the ticket upload branch.
     */
    private var isPrivate: Boolean = false
    /**
     * Shown in a dialog from onStart whenever pickedType is "Image" and this text is not null or
     * empty.
     */
    private var notes: String? = null
    private var unitID = 0
    /**
     * Together with pickedType, this picks both the upload call in uploadImage and the delete call
     * behind Cancel, so the two chains of conditions have to agree.
     */
    var unitType = "Vehicle"
    var pickedType = "Image"
    /**
     * Compared with "L" in onCreate and forwarded unchanged to IVehicleImage.upload and
     * IBookingImage.upload.
     */
    private var imageType2 = ""

    /**
     * Receives the list back from CameraGalleryActivity; on RESULT_OK the returned IDs replace
     * pickedIDs only when their count differs from the current one, and the label is then redrawn.
     */
    private val cameraGalleryForActivityResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // The double-bang operators make a RESULT_OK reply without a PickedIDs extra
                // throw, so the review screen must always send the list back.
                result.data!!.getIntegerArrayListExtra("PickedIDs")!!.let {
                    if (it.size != pickedIDs.size) {
                        pickedIDs.clear()
                        pickedIDs.addAll(it)
                        findViewById<TextView>(R.id.uploadedCount).text = "uploaded: ${pickedIDs.size}"
                    }
                }
            }
        }

    // Keeps the capture rotation in step with how the device is held
    private val orientationEventListener by lazy {
        object : OrientationEventListener(this) {
            override fun onOrientationChanged(orientation: Int) {
                // When no orientation can be read, the last target rotation stays in place.
                if (orientation == ORIENTATION_UNKNOWN) return
                // Degrees run clockwise from the device's natural position, and the surface
                // rotation is the opposite turn, so 90 gives ROTATION_270; the ranges are
                // half-open, so 315 through 359 and 0 through 44 both give ROTATION_0.
                val rotation = when (orientation) {
                    in 45 until 135 -> Surface.ROTATION_270
                    in 135 until 225 -> Surface.ROTATION_180
                    in 225 until 315 -> Surface.ROTATION_90
                    else -> Surface.ROTATION_0
                }

                // Stays null until startCamera builds the capture use case, so orientation events
                // that arrive earlier are dropped.
                imageCapture?.targetRotation = rotation
            }
        }
    }

    /**
     * The system photo picker lets the user choose at most five images; each one is processed in
     * the order returned, with rotation 0, so no turn is applied.
     */
    private val pickMultipleMedia =
        registerForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(5)) { uriList ->
            for (uri in uriList) {
                // A URI whose stream cannot be opened gives null and is skipped. Each uploadImage
                // call launches its own coroutine, so the uploads may finish out of order.
                contentResolver.openInputStream(uri)?.use { it.buffered().readBytes() }?.let { bytes ->
                    uploadImage(scaleAndCrop(bytes, 0))
                }
            }
        }

    /**
     * Coroutines started here resume on the main thread, which lets uploadImage change pickedIDs
     * and the views without extra switching.
     */
    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)
        app = applicationContext as CargoLoop
        // pickedImages lives on the application object, so it is emptied first to hold only this
        // session's bytes.
        app.pickedImages.clear()

        // Missing extras fall back to 0, "Vehicle", "Image", false and "" respectively.
        unitID = intent.getIntExtra("UnitID", 0)
        unitType = intent.getStringExtra("UnitType") ?: "Vehicle"
        pickedType = intent.getStringExtra("PickedType") ?: "Image"
        isPrivate = intent.getBooleanExtra("IsPrivate", false)
        imageType2 = intent.getStringExtra("ImageType2") ?: ""
        imageID = intent.getIntExtra("ImageID", 0)
        notes = intent.getStringExtra("Notes")

        // The one-unit list is shown only for a vehicle whose ImageType2 is "L" and whose caller
        // also sent a Unit extra.
        if (unitType == "Vehicle" && imageType2 == "L") {
            if (intent.hasExtra("Unit")) {
                // The cast throws if the Unit extra is not an IUnit.
                val unit: IUnit = intent.getSerializableExtra("Unit") as IUnit
                val units = arrayListOf<IUnit>()
                units.add(unit)
                val unitsAdapter = ShipmentPhotoUnitsAdapter(units)
                findViewById<RecyclerView>(R.id.unitView).adapter = unitsAdapter
                findViewById<RecyclerView>(R.id.unitView).visibility = View.VISIBLE
            }
        }

        // Without the permission the camera starts later from onRequestPermissionsResult, or the
        // screen closes there if the user refuses.
        if (allPermissionsGranted()) {
            startCamera()
        } else {
            ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS)
        }

        // Completing keeps every upload and tells the caller how many succeeded through
        // PickedCount.
        findViewById<Button>(R.id.completePhotoButton).setOnClickListener {
            val intent = Intent()
            intent.putExtra("PickedCount", pickedIDs.size)
            app.pickedImages.clear()
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        // Cancelling removes everything uploaded in this session before leaving
        findViewById<Button>(R.id.cancelButton).setOnClickListener {
            scope.launch {
                // For example, IDs 12 and 40 become "12,40", sent as one delete request.
                val idString = pickedIDs.joinToString(",")
                // These pairs mirror the upload branches; any other pair, such as pickedType
                // "ChangeTitle" or a booking document, deletes nothing, and the activity still
                // finishes.
                if ((unitType == "Vehicle" || unitType == "Box") && pickedType == "Image") {
                    IVehicleImage.delete(idString, app.cookie)
                } else if (unitType == "Vehicle" && (pickedType == "Titles" || pickedType == "BillSales" || pickedType == "AuctionDocuments" || pickedType == "TaxForms")) {
                    IVehicleDocument.delete(idString, app.cookie)
                } else if (unitType == "Shipment" && pickedType == "Image") {
                    IShipmentImage.delete(idString, app.cookie)
                } else if (unitType == "Shipment" && (pickedType == "LoadingList" || pickedType == "BillLadings" || pickedType == "ValidatedTitles")) {
                    IShipmentDocument.delete(idString, app.cookie)
                } else if (unitType == "Ticket" && pickedType == "Image") {
                    ITicketImage.delete(idString, app.cookie)
                } else if (unitType == "Booking" && pickedType == "Image") {
                    IBookingImage.delete(idString, app.cookie)
                }
                // Finishing happens inside the coroutine, so the screen closes only after the
                // delete call returns.
                app.pickedImages.clear()
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        }

        findViewById<Button>(R.id.takePhotoButton).setOnClickListener { takePhoto() }
        findViewById<Button>(R.id.galleryButton).setOnClickListener {
            pickMultipleMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
        findViewById<TextView>(R.id.uploadedCount).setOnClickListener {
            if (pickedIDs.size > 0) {
                val intent = Intent(this, CameraGalleryActivity::class.java)
                intent.putExtra("UnitType", unitType);
                intent.putExtra("PickedType", pickedType);
                intent.putIntegerArrayListExtra("PickedIDs", pickedIDs);
                this.cameraGalleryForActivityResult.launch(intent)
            }
        }
    }

    private fun takePhoto() {
        // The hint is hidden on the first press even if the camera is not ready yet.
        findViewById<TextView>(R.id.tooltipLabel).visibility = View.GONE
        // Before startCamera has built the use case, the press does nothing.
        val imageCapture = imageCapture ?: return
        imageCapture.takePicture(
            ContextCompat.getMainExecutor(this),
            object : ImageCapture.OnImageCapturedCallback() {
                override fun onCaptureSuccess(image: ImageProxy) {

                    // CameraX reports how far the stored frame must turn to stand upright, based
                    // on the target rotation set by the orientation listener.
                    val rotation = image.imageInfo.rotationDegrees
                    // With the default capture format the first plane holds the whole JPEG; it is
                    // copied out before close because closing releases the buffer.
                    val bytes = image.planes[0].buffer.toByteArray()
                    image.close()

                    val scaledBytes = scaleAndCrop(bytes, rotation)

                    // Transporters photographing vehicles on Android 10 or newer also get a local
                    // copy; that save runs alongside the upload and its result is not checked.
                    if (app.user!!.role == "Transporter" && unitType == "Vehicle" && pickedType == "Image" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        scope.launch {
                            this@CameraActivity.saveIntoGallery(scaledBytes)
                        }
                    }

                    // The same scaled bytes go to both the gallery copy and the server.
                    uploadImage(scaledBytes)
                    // The shutter flash fades the overlay from black to transparent over 200 ms;
                    // the cast requires the overlay's background to be a ColorDrawable.
                    val colorDrawable = findViewById<View>(R.id.overlayView).background as ColorDrawable
                    val animator = ObjectAnimator.ofObject(colorDrawable, "color", ArgbEvaluator(), Color.BLACK,
                        Color.TRANSPARENT)
                    animator.duration = 200L
                    animator.start()
                }

                override fun onError(e: ImageCaptureException) {
                    e.printStackTrace()
                    // The user learns that the photo was not taken, unless the screen has been left.
                    if (!supportFragmentManager.isStateSaved)
                        InfoDialog("Unable to take the picture.").show(supportFragmentManager, null)
                }
            },
        )
    }

    /**
     * Chooses the endpoint in a fixed order: document types first, whatever the unitType, then
     * Ticket, then Booking, and otherwise images for shipments, boxes and vehicles. Each branch
     * sets logged and pickedID from its result, and one shared check at the end acts on them.
     */
    private fun uploadImage(data: ByteArray) {
        scope.launch {
            // Both values stay null when the call returns no result, which leads to the error
            // dialog below.
            var logged: Boolean? = null
            var pickedID: Int? = null

            // This list must match the cases of the when below, since a type that appears only in
            // the list would upload nothing and show an error.
            if (pickedType in listOf("Titles", "BillSales", "AuctionDocuments", "TaxForms", "LoadingList", "BillLadings", "ValidatedTitles")) {
                val result = when (pickedType) {
                    "Titles" -> IVehicleDocument.upload(unitID, "T", "Title-${unitID}.jpg", data, app.cookie)
                    "ValidatedTitles" -> IShipmentDocument.upload(unitID, "VT", "Validated-Titles-${unitID}.jpg", data, app.cookie)
                    "BillSales" -> IVehicleDocument.upload(unitID, "BS", "Bill-of-Sale-${unitID}.jpg", data, app.cookie)
                    "TaxForms" -> IVehicleDocument.upload(unitID, "TF", "Tax-Form-${unitID}.jpg", data, app.cookie)
                    "AuctionDocuments" -> IVehicleDocument.upload(unitID, "A", "Auction-Document-${unitID}.jpg", data, app.cookie)
                    "BillLadings" -> IShipmentDocument.upload(
                        unitID, "BLSL", "BL-from-Shipping-Line-${unitID}.jpg", data, app.cookie
                    )

                    "LoadingList" -> IShipmentDocument.upload(unitID, "LL", "Loading-List-${unitID}.jpg", data, app.cookie)
                    else -> null
                }

                if (result != null) {
                    logged = result.logged
                    result.id?.let { pickedID = it }
                }
            } else if (unitType == "Ticket") {
                val dateFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
                dateFormat.timeZone = TimeZone.getTimeZone("UTC")
                // The name is "ticket" followed by the UTC time as fourteen digits, from year to
                // second, so two uploads in the same second get the same name.
                val fileName = "ticket${dateFormat.format(Date())}.jpg"
                // For tickets the stored ID is the message ID, and Cancel passes these IDs to
                // ITicketImage.delete.
                val result: ITicketMessageViewSaveResult? = ITicketImage.upload(unitID, fileName, data, isPrivate, app.cookie)
                if (result != null) {
                    logged = result.logged
                    result.messageID?.let { pickedID = it }
                }
            } else if (unitType == "Booking") {
                // Booking uploads send no file name; imageType2 goes through unchanged.
                val result: IBookingImageUploadResult? = IBookingImage.upload(unitID, imageType2, data, app.cookie)
                if (result != null) {
                    logged = result.logged
                    result.image.id?.let { pickedID = it }
                }
            } else {
                // The name starts with "shipment", "box" or "vehicle", and any other unitType
                // falls under "vehicle"; a UTC timestamp follows, in the same format as the ticket
                // name.
                val fileName = "${
                    if (unitType == "Shipment") {
                        "shipment"
                    }
                    else if (unitType == "Box") {
                        "box"
                    }
                    else {
                        "vehicle"
                    }
                }${ SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }.format(Date()) }.jpg"

                // Shipments always use IShipmentImage here, since shipment document types were
                // handled above.
                val result: IImageUploadResult? = if (unitType == "Shipment") {
                    IShipmentImage.upload(unitID, fileName, data, app.cookie, applicationContext)
                }
                else if (pickedType == "ChangeTitle" || (pickedType == "ChangeKeys" && pickedIDs.size == 0)) {
                    IVehicleImage.change(unitID, fileName, data, imageID, app.user!!.role, app.cookie, applicationContext)
                }
                else {
                    // Only "Title" and "Keys" map to a code; "Image" and every other type send an
                    // empty string.
                    val carXDocumentType = when (pickedType) {
                        "Title" -> "T"
                        "Keys" -> "K"
                        else -> ""
                    }
                    IVehicleImage.upload(unitID, fileName, data, app.user!!.role, app.cookie, applicationContext, imageType2, carXDocumentType)
                }

                if (result != null) {
                    logged = result.logged
                    result.id?.let { pickedID = it }
                }
            }

            // An upload counts only when the server reports a logged-in session and returns an ID.
            if (logged == true && pickedID != null) {
                pickedIDs.add(pickedID!!)
                // The bytes are stored next to the ID so the shared list matches pickedIDs entry
                // for entry.
                app.pickedImages.add(data)
                findViewById<TextView>(R.id.uploadedCount).text = "uploaded: ${pickedIDs.size}"
            } else if (logged == false) {
                app.user = null
                app.navigateToRoot(this@CameraActivity)
            } else {
                // Any other outcome, such as no result, or a logged-in result without an ID, shows
                // an error; the three image types and the two Change types say "image", and
                // everything else says "document".
                InfoDialog(
                    when (pickedType) {
                        "ChangeTitle", "ChangeKeys", "Image", "Title", "Keys" -> "Unable to upload image."
                        else -> "Unable to upload document."

                    },
                ).show(supportFragmentManager, null)
            }
        }
    }

    /**
     * Rewinding makes the copy start from the beginning even if the buffer was read before, and
     * get copies all remaining bytes into a new array of exactly that size.
     */
    private fun ByteBuffer.toByteArray(): ByteArray {
        rewind()
        return ByteArray(remaining()).also { get(it) }
    }

    /**
     * Turns the image upright, shrinks it to fit the size limits and always re-encodes it as JPEG
     * at quality 90.
     */
    private fun scaleAndCrop(bytes: ByteArray, rotation: Int): ByteArray {
        // If the bytes cannot be decoded, decodeByteArray returns null and the first use of bitmap
        // below throws.
        var bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

        if (rotation != 0) {
            val matrix = Matrix()
            matrix.postRotate(rotation.toFloat())
            // A turn of 90 or 270 swaps the sides, so a 4000x3000 frame becomes 3000x4000 before
            // the size checks.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
        }

        val width: Int
        val height: Int

        // Landscape images are limited to 1920 wide, portrait images to 1080 high; zero means no scaling
        if (bitmap.width > bitmap.height && bitmap.width > 1920) {
            // The height is scaled first so the width becomes 1920; if that height is still over
            // 1080, the height is fixed instead. For 4000x3000, h = 1440, so the result is
            // 1440x1080; for 4000x2000, h = 960, so the result is 1920x960. Integer division
            // rounds down.
            val h = bitmap.height * 1920 / bitmap.width

            if (h > 1080) {
                width = bitmap.width * 1080 / bitmap.height
                height = 1080
            } else {
                width = 1920
                height = h
            }

        } else if (bitmap.height > bitmap.width && bitmap.height > 1080) {
            // For 3000x4000, w = 3000 * 1080 / 4000 = 810, so the result is 810x1080.
            val w = bitmap.width * 1080 / bitmap.height

            if (w > 1920) {
                width = 1920
                height = bitmap.height * 1920 / bitmap.width
            }
            else {
                width = w
                height = 1080
            }
        } else {
            // Images within the limits keep their size, and so do square images of any size, for
            // example 3000x3000, because neither side is strictly larger.
            width = 0
            height = 0
        }

        val scaledBitmap = if (width > 0 && height > 0) {
            // With filtering off the scaling uses nearest-neighbour sampling.
            Bitmap.createScaledBitmap(bitmap, width, height, false)
        } else {
            bitmap
        }

        val out = ByteArrayOutputStream()
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
        return out.toByteArray()
    }

    /**
     * Runs on the IO dispatcher and writes a JPEG at quality 100 into Pictures through MediaStore.
     * It returns the new URI, or null when any IOException occurred; other exceptions reach the
     * caller.
     */
    suspend fun saveIntoGallery(imageData: ByteArray): Uri? = withContext(Dispatchers.IO) {
        val bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)

        // The name comes from the current time in milliseconds, so two saves in the same
        // millisecond would get the same name.
        val displayName = "CL_${System.currentTimeMillis()}.jpg"
        ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpg")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                // IS_PENDING keeps the entry hidden from other apps until it is cleared after
                // writing.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }.let { contentValues ->
            var uri: Uri? = null
            // A null URI from insert, a null stream and a failed compress are all turned into
            // IOException, so they share one cleanup path.
            try {
                uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                uri?.let {
                    contentResolver.openOutputStream(it).use { out ->
                        out ?: throw IOException("Failed to get output stream.")
                        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                            throw IOException("Failed to save bitmap.")
                        }
                    }
                } ?: throw IOException("Failed to create new MediaStore record.")
            } catch (e: IOException) {
                // The half-written row is removed so no empty gallery entry is left behind.
                uri?.let { orphanUri -> contentResolver.delete(orphanUri, null, null) }
                uri = null
            }

            // Clearing the pending flag makes the finished image visible in the gallery.
            uri?.let {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    contentValues.clear()
                    contentValues.put(MediaStore.Images.Media.IS_PENDING, 0)
                    contentResolver.update(it, contentValues, null, null)
                }
            }
            uri
        }
    }

    /**
     * The provider arrives asynchronously, and the listener runs on the main thread. imageCapture
     * is assigned before binding, so takePhoto can use it as soon as this listener has run.
     */
    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()

            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(findViewById<PreviewView>(R.id.cameraView).surfaceProvider)

            imageCapture = ImageCapture.Builder().build()

            // The front camera is used only on devices without a back camera.
            val cameraSelector = if (cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)) {
                CameraSelector.DEFAULT_BACK_CAMERA
            } else {
                CameraSelector.DEFAULT_FRONT_CAMERA
            }

            try {
                // Unbinding first means that calling this again, after a permission grant, does
                // not bind the use cases twice.
                cameraProvider.unbindAll()

                // Binding to this activity's lifecycle lets CameraX stop and resume the camera as
                // the activity stops and starts. A failure here is only printed.
                cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Only the camera permission is required; the gallery save to MediaStore is attempted only on
     * Android 10 and newer.
     */
    private fun allPermissionsGranted() = REQUIRED_PERMISSIONS.all {
        ContextCompat.checkSelfPermission(
            baseContext, it,
        ) == PackageManager.PERMISSION_GRANTED
    }

    override fun onStart() {
        super.onStart()
        // The listener runs only while the activity is started, matching the disable call in
        // onStop.
        orientationEventListener.enable()
        // Runs on every start, so returning from CameraGalleryActivity shows the notes again;
        // shipments title them "Loading Instructions", and every other unit type uses "Client
        // Notes".
        if (pickedType == "Image" && !this.notes.isNullOrEmpty()) {
            InfoDialog(this.notes, null, if (this.unitType == "Shipment") "Loading Instructions"
                else "Client Notes").show(supportFragmentManager, null)
        }
    }

    override fun onStop() {
        super.onStop()
        orientationEventListener.disable()
    }

    // A call already sent still reaches the server; only what it would do on this screen is dropped.
    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Refusing the camera permission closes the screen with RESULT_CANCELED, so the caller
        // sees it as a cancel.
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            if (allPermissionsGranted()) {
                startCamera()
            } else {
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        }
    }

    /**
     * Dialogs need no follow-up action on this screen.
     */
    override fun onInfoDialogAction(dialog: DialogFragment) { }

    companion object {
        /**
         * Matched against the request code in onRequestPermissionsResult.
         */
        private const val REQUEST_CODE_PERMISSIONS = 1
        private val REQUIRED_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)
    }

    /**
     * IDs returned by successful uploads, in the order they completed; Complete reports how many
     * there are, Cancel deletes them, and CameraGalleryActivity may replace them.
     */
    val pickedIDs = ArrayList<Int>()
}
