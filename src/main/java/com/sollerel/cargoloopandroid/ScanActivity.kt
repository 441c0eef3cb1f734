/*
 * Shows a camera preview and scans the latest frames for QR, Aztec, PDF417 and Data Matrix codes
 * with ML Kit, returning the first non-empty raw value to the caller as the "VIN" extra with
 * RESULT_OK. The camera starts in onCreate when camera permission is already held, or in
 * onRequestPermissionsResult once it is granted. Denial or the back button finishes with
 * RESULT_CANCELED. startCamera creates the executor and scanner used by the analyzer, and
 * onDestroy releases whichever of them was created.
 */
package com.sollerel.cargoloopandroid

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Size
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ScanActivity : AppCompatActivity() {
	/**
	 * Null until startCamera's listener runs, and it stays null if permission is never granted,
	 * which is why onDestroy uses safe calls.
	 */
	private var cameraExecutor: ExecutorService? = null
	private var scanner: BarcodeScanner? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_scan)

		// Request camera permissions
		if (allPermissionsGranted()) {
			startCamera()
		} else {
			ActivityCompat.requestPermissions(
					this, REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS)
		}

		// Close the current scanner window
		val backButton: ImageButton = findViewById(R.id.backButton)
		backButton.setOnClickListener {
			setResult(RESULT_CANCELED)
			finish()
		}
	}

	private fun startCamera() {
		// The listener runs on the main executor, so view lookups and camera binding happen on the
		// UI thread once the provider is ready.
		val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
		cameraProviderFuture.addListener({
			// Used to bind the lifecycle of cameras to the lifecycle owner
			val cameraProvider: ProcessCameraProvider = cameraProviderFuture.get()

			// A portrait target used for both the preview and the analysis; CameraX picks the
			// closest size the camera supports.
			val size = Size(720, 1280)

			// Preview
			val previewView: PreviewView = findViewById(R.id.cameraView)
			val preview: Preview = Preview.Builder()
					.setTargetResolution(size)
					.build()

			// Attach the viewfinder's surface provider to preview use case
			preview.setSurfaceProvider(previewView.surfaceProvider)

			// A single thread means frames are analyzed one at a time, off the main thread.
			cameraExecutor = Executors.newSingleThreadExecutor()

			// Barcode scanner
			val options = BarcodeScannerOptions.Builder()
					.setBarcodeFormats(
							Barcode.FORMAT_QR_CODE,
							Barcode.FORMAT_AZTEC,
							Barcode.FORMAT_PDF417,
							Barcode.FORMAT_DATA_MATRIX
					)
					.build()
			scanner = BarcodeScanning.getClient(options)

			// KEEP_ONLY_LATEST drops frames that arrive while one is still open; because the frame
			// is closed only when scanning completes, the next frame is delivered after the
			// current scan finishes.
			val analysisUseCase = ImageAnalysis.Builder()
					.setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
					.setTargetResolution(size)
					.build()

			// Analyze the latest frame for barcodes
			analysisUseCase.setAnalyzer(cameraExecutor!!) { image ->
				val mediaImage = image.image
				if (mediaImage != null) {
					val inputImage = InputImage.fromMediaImage(
							mediaImage, image.imageInfo.rotationDegrees
					)

					// process runs asynchronously, and its listeners, registered without an
					// executor, run on the main thread, where setResult and finish are called.
					scanner!!.process(inputImage)
							.addOnSuccessListener { barcodes ->
								for (barcode in barcodes) {
									val rawValue = barcode.rawValue

									// The first barcode in list order with a non-empty value wins,
									// and break ignores any others in the same frame; for example,
									// with two codes in view, only the first one listed is
									// returned.
									if(!rawValue.isNullOrEmpty()) {
										val intent = Intent()
										intent.putExtra("VIN", rawValue)

										setResult(RESULT_OK, intent)
										finish()
										break
									}
								}
							}.addOnFailureListener {
								// Task failed with an exception
							}.addOnCompleteListener {
								// Runs after either success or failure, so the frame is always
								// released and analysis can continue after a failed scan.
								image.close()
							}
				}
			}

			// Select back camera if available, otherwise the front one
			val cameraSelector = if (cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)) {
				CameraSelector.DEFAULT_BACK_CAMERA
			} else {
				CameraSelector.DEFAULT_FRONT_CAMERA
			}

			// unbindAll removes earlier bindings so rebinding does not conflict; if binding
			// throws, for example because no camera matches the selector, the error is only
			// printed and the activity stays open without a preview.
			try {
				// Unbind use cases before rebinding
				cameraProvider.unbindAll()

				// Bind use cases to camera
				cameraProvider.bindToLifecycle(
						this, cameraSelector, preview, analysisUseCase
				)
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}, ContextCompat.getMainExecutor(this))
	}

	/**
	 * With the single CAMERA entry, this is just the camera permission check.
	 */
	private fun allPermissionsGranted() = REQUIRED_PERMISSIONS.all {
		ContextCompat.checkSelfPermission(
				baseContext, it
		) == PackageManager.PERMISSION_GRANTED
	}

	override fun onDestroy() {
		super.onDestroy()
		scanner?.close()
		cameraExecutor?.shutdown()
	}

	override fun onRequestPermissionsResult(
			requestCode: Int, permissions: Array<String>, grantResults: IntArray
	) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		// Results for other request codes are ignored here.
		if (requestCode == REQUEST_CODE_PERMISSIONS) {
			if (allPermissionsGranted()) {
				startCamera()
			} else {
				setResult(RESULT_CANCELED)
				finish()
			}
		}
	}

	companion object {
		private const val REQUEST_CODE_PERMISSIONS = 1
		private val REQUIRED_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)
	}
}
