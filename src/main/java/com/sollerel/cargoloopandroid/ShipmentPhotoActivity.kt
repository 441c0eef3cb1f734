/*
 * Shows one shipment by its id, lists its units and lets the user pick a unit by typing or
 * scanning a code, which opens a camera screen for that unit's loading photos. onCreate wires the
 * views and calls loadShipment, which fetches the shipment and fills the list, while onStart
 * starts a CameraX preview whose ML Kit analyzer writes decoded codes into the search field and
 * calls checkForUnit. checkForUnit matches units locally or asks the server, and on a miss shows a
 * banner for five seconds. checkForUnitIsShown and lastScannedValue gate the scanner between these
 * steps, and returning from the camera with new photos reloads the shipment.
 */
package com.sollerel.cargoloopandroid

import adapters.ShipmentPhotoUnitsAdapter

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.util.Size
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import classlib.IShipment
import classlib.IUnit

import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Acts as listener for both dialogs it shows: the info dialog's tag decides whether the screen
 * closes, and the confirm dialog's answer decides the result sent back.
 */
class ShipmentPhotoActivity : AppCompatActivity(), InfoDialog.InfoDialogListener, ConfirmDialog.ConfirmDialogListener {

    private lateinit var app: CargoLoop
    private lateinit var shipment: IShipment
    private var shipmentID: Int = 0
    /**
     * The same list object is handed to the adapter, so it is cleared and refilled in place, never
     * reassigned.
     */
    private var units: ArrayList<IUnit> = arrayListOf()
    /**
     * Created anew by each startCamera and shut down in onStop.
     */
    private var cameraExecutor: ExecutorService? = null
    private var scanner: BarcodeScanner? = null

    /**
     * True while the "not found" banner is visible; the scanner ignores codes while it is set.
     */
    var checkForUnitIsShown = false
    // The code last taken from the camera. The same code in the following frames is not checked
    // again until the banner hides or the camera screen returns.
    private var lastScannedValue: String? = null

    /**
     * Coroutines run on the main thread, so they can update views directly; the scope is cancelled
     * in onDestroy.
     */
    private val scope = MainScope()

    companion object {
        private const val REQUEST_CODE_PERMISSIONS = 1
        private const val REQUEST_CODE_CAMERA = 2
        // Used as a dialog tag so that onInfoDialogAction can tell which dialog should close the
        // screen.
        private const val TAG_NAVIGATE_BACK = "1"
        private val REQUIRED_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shipment_photo)

        app = applicationContext as CargoLoop

        // A missing extra gives 0, and the shipment request is then made with id 0.
        shipmentID = intent.getIntExtra("ShipmentID", 0)

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        findViewById<EditText>(R.id.searchText).clearFocus()

        // Only the search action is handled; returning false lets the system treat any other
        // action as usual.
        findViewById<EditText>(R.id.searchText).setOnEditorActionListener { _, actionId, _ ->
            return@setOnEditorActionListener when (actionId) {
                EditorInfo.IME_ACTION_SEARCH -> {
                    hideKeyboard(findViewById(R.id.searchText))
                    checkForUnit()
                    true
                }
                else -> false
            }
        }

        findViewById<Button>(R.id.cancelButton).setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }

        findViewById<Button>(R.id.completeButton).setOnClickListener {
            // Whichever answer is given, the screen finishes: yes sends RESULT_OK, no sends
            // RESULT_CANCELED.
            val confirmDialog = ConfirmDialog("Would you like to take General container photos now?")
            confirmDialog.show(supportFragmentManager, null)
        }

        findViewById<RecyclerView>(R.id.unitView).addItemDecoration(
            DividerItemDecoration(
                this,
                DividerItemDecoration.VERTICAL
            )
        )

        // The adapter must be set before loadShipment runs, because loadShipment calls
        // notifyDataSetChanged on it with a non-null assertion.
        findViewById<RecyclerView>(R.id.unitView).adapter = ShipmentPhotoUnitsAdapter(units)

        loadShipment()
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start; if permission is missing, the answer comes back through
        // onRequestPermissionsResult.
        if (allPermissionsGranted()) {
            startCamera()
        } else {
            ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS)
        }
    }

    /**
     * Resets the labels, the list and the complete button before the request, so a reload never
     * shows the previous data while it waits.
     */
    private fun loadShipment() {
        findViewById<TextView>(R.id.bookingNumberLabel).text = "Booking #:"
        findViewById<TextView>(R.id.containerNumberLabel).text = "Container #:"

        units.clear()
        findViewById<RecyclerView>(R.id.unitView).adapter!!.notifyDataSetChanged()

        findViewById<Button>(R.id.completeButton).visibility = View.GONE

        scope.launch {
            val result = IShipment.get(shipmentID, app.cookie)
            // A null result or a null logged flag shows an informing dialog that leaves the screen
            // open; false logs the user out; a logged result without a shipment shows a dialog
            // tagged to close the screen.
            if (result?.logged == false) {
                navigateNotLogged()
            } else if (result?.logged == null) {
                showNotAccessible()
            } else if (result.shipment == null) {
                showNotAccessible(TAG_NAVIGATE_BACK)
            } else {
                // From here the shipment is initialized, which checkForUnit and the scanner test
                // before acting.
                shipment = result.shipment!!
                findViewById<TextView>(R.id.bookingNumberLabel).text =
                    "Booking #: ${shipment.bookingNumber}"

                if (shipment.containerNumber != null) {
                    findViewById<TextView>(R.id.containerNumberLabel).text =
                        "Container #: ${shipment.containerNumber}"
                }

                if (shipment.units != null) {
                    // Sorting on a Boolean puts false before true, and null counts as false, so
                    // units still without loading photos come first. Example: flags [true, null,
                    // false] become [null, false, true].
                    units.addAll(shipment.units!!.sortedBy { it.loadingImagesExist ?: false })
                    findViewById<RecyclerView>(R.id.unitView).adapter!!.notifyDataSetChanged()

                    // Completion is offered only once every unit has loading photos
                    for (unit: IUnit in shipment.units!!) {
                        if (unit.loadingImagesExist != true) {
                            // Leaves the complete button hidden. Example: flags [true, null] stop
                            // at the null unit. If the shipment has no unit list at all, the
                            // button also stays hidden.
                            return@launch
                        }
                    }

                    findViewById<Button>(R.id.completeButton).visibility = View.VISIBLE
                }
            }
        }
    }

    fun checkForUnit() {
        // Surrounding whitespace is trimmed. A blank entry, or any entry before the shipment has
        // loaded, does nothing.
        val pickingValue = findViewById<EditText>(R.id.searchText).text.trim().toString()
        if (pickingValue.isNotEmpty() && this::shipment.isInitialized) {
            // The local match is exact on either VIN or lot number; only when no loaded unit
            // matches is the server asked.
            val unit = shipment.units?.firstOrNull { it.vin == pickingValue || it.lotNumber == pickingValue }
            if (unit != null) {
                val cameraIntent: Intent = Intent(this, CameraActivity::class.java)
                cameraIntent.putExtra("Unit", unit)
                cameraIntent.putExtra("UnitID", unit.id)
                cameraIntent.putExtra("UnitType", "Vehicle")
                cameraIntent.putExtra("PickedType", "Image")
                cameraIntent.putExtra("ImageType2", "L")
                // The answer arrives in onActivityResult under REQUEST_CODE_CAMERA.
                startActivityForResult(cameraIntent, REQUEST_CODE_CAMERA)
            }
            else {
                scope.launch {
                    val result = IShipment.checkForUnit(shipmentID, pickingValue, app.cookie)
                    // The banner appears when the server finds no unit or one whose containerID
                    // differs from this shipment's id, for example containerID 42 while shipmentID
                    // is 17. A unit the server places in this shipment shows nothing and opens no
                    // camera.
                    if (result?.unit == null || result.unit?.containerID == null || result.unit?.containerID != shipmentID) {
                        if (result?.unit == null) {
                            findViewById<TextView>(R.id.checkForUnitLabel).text = "Unit is not found"
                        } else {
                            findViewById<TextView>(R.id.checkForUnitLabel).text =
                                "Unit does not belong to the current Container\n" + result.unit!!.description + "\n" + result.unit!!.client
                        }
                        findViewById<ConstraintLayout>(R.id.checkForUnitView).visibility = View.VISIBLE
                        checkForUnitIsShown = true
                        // After 5000 ms the banner hides, the flag clears and lastScannedValue is
                        // reset, so the same code can be scanned and checked again.
                        val handler = Handler()
                        handler.postDelayed({
                            findViewById<ConstraintLayout>(R.id.checkForUnitView).visibility =
                                View.GONE
                            checkForUnitIsShown = false
                            lastScannedValue = null
                        }, 5000)
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cleared on every return, whatever the result, so the code just used can open the camera
        // again.
        lastScannedValue = null

        if (requestCode == REQUEST_CODE_CAMERA && resultCode == RESULT_OK) {
            // A missing PickedCount reads as 0, and the list is then not reloaded.
            val pickedCount = data!!.getIntExtra("PickedCount", 0)
            if (pickedCount > 0) {
                loadShipment()
            }
        }
    }

    /**
     * Only the tag TAG_NAVIGATE_BACK closes the screen; any other tag, including none, just lets
     * the dialog go.
     */
    override fun onInfoDialogAction(dialog: DialogFragment) {
        when (dialog.tag) {
            TAG_NAVIGATE_BACK -> {
                setResult(RESULT_CANCELED)
                finish()
            }
            else -> {
                return
            }
        }
    }

    override fun onConfirmDialogAction(dialog: DialogFragment, confirm: Boolean) {
        if (confirm) {
            setResult(RESULT_OK)
            finish()
        }
        else {
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    private fun hideKeyboard(view: View) {
        view.clearFocus()
        // A safe cast: when no input service is returned, the keyboard is left as it is.
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * With no tag the dialog only informs; TAG_NAVIGATE_BACK makes its action close the screen.
     */
    private fun showNotAccessible(tag: String? = null) {
        val info = InfoDialog(null, R.string.message_not_accessible)
        info.show(supportFragmentManager, tag)
    }

    /**
     * Clears the stored user before the app navigates back to its root screen.
     */
    private fun navigateNotLogged() {
        app.user = null
        app.navigateToRoot(this)
    }

    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        // The provider future completes on the main executor, so views can be read inside this
        // block.
        cameraProviderFuture.addListener(Runnable {
            val cameraProvider = cameraProviderFuture.get()

            val size: Size = Size(720, 1280)

            val preview = Preview.Builder()
                .setTargetResolution(size)
                .build()

            preview.setSurfaceProvider(findViewById<PreviewView>(R.id.cameraView).surfaceProvider)

            cameraExecutor = Executors.newSingleThreadExecutor()

            // Only these four formats are decoded; other barcode types in view are ignored.
            val options = BarcodeScannerOptions.Builder()
                .setBarcodeFormats(
                    Barcode.FORMAT_QR_CODE,
                    Barcode.FORMAT_AZTEC,
                    Barcode.FORMAT_PDF417,
                    Barcode.FORMAT_DATA_MATRIX)
                .build()

            scanner = BarcodeScanning.getClient(options)

            // Keep-only-latest drops frames that arrive while one is still being analysed, so the
            // analyzer never builds a queue.
            val imageAnalyzer = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setTargetResolution(size)
                .build()
                .also {
                    // Analysis runs on cameraExecutor, while the ML Kit listeners are called on
                    // the main thread, which is why they can touch the search field.
                    it.setAnalyzer(cameraExecutor!!, { imageProxy ->
                        val mediaImage = imageProxy.image

                        if (mediaImage != null) {
                            val image =
                                InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)

                            scanner!!.process(image)
                                .addOnSuccessListener { barcodes ->
                                    for (barcode in barcodes) {
                                        val value = barcode.rawValue
                                        if (value != null && value.isNotEmpty()) {
                                            // While the "not found" banner is up, decoded barcodes
                                            // are ignored, and so is the code just checked.
                                            // Otherwise each frame would overwrite the message,
                                            // open another camera screen or start another server
                                            // check for the same code. Before the shipment has
                                            // loaded nothing is checked, so no code is taken yet.
                                            if (!checkForUnitIsShown && value != lastScannedValue &&
                                                this::shipment.isInitialized) {
                                                lastScannedValue = value
                                                findViewById<EditText>(R.id.searchText).setText(value)
                                                checkForUnit()
                                            }
                                        }
                                    }
                                }
                                .addOnFailureListener { }
                                .addOnCompleteListener { imageProxy.close() }
                        }
                    })
                }

            // The back camera is preferred; the front camera is used only when no back camera is
            // reported.
            val cameraSelector = if (cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA))
                CameraSelector.DEFAULT_BACK_CAMERA
            else
                CameraSelector.DEFAULT_FRONT_CAMERA

            try {
                // Unbinding first keeps a repeated onStart from binding the preview and analyzer a
                // second time.
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageAnalyzer)
            } catch (e: Exception) {
                // A bind failure is only printed; the screen stays open without a camera feed.
                e.printStackTrace()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun allPermissionsGranted() = REQUIRED_PERMISSIONS.all {
        ContextCompat.checkSelfPermission(
            baseContext, it
        ) == PackageManager.PERMISSION_GRANTED
    }

    override fun onStop() {
        super.onStop()

        // Both are released on every stop; the next onStart builds new ones through startCamera.
        scanner?.close()
        cameraExecutor?.shutdown()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            if (allPermissionsGranted()) {
                startCamera()
            } else {
                // Denied permission ends the screen with RESULT_CANCELED, since scanning is not
                // possible without the camera.
                setResult(RESULT_CANCELED)
                finish()
            }
        }
    }
}
