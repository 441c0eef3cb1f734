/*
 * Shows a swipeable, one-image-at-a-time gallery of image strings passed in the launching intent,
 * with a title such as "2 of 5" kept in step with swipes and the arrow buttons through the shared
 * imageIndex. A tap reported by the adapter toggles the top and bottom bars. When both a unit ID
 * and a client email arrive in the intent, the email button opens EmailDialog. That dialog's
 * callback sends the email in a coroutine while the progress fragment is shown, then either
 * returns to the root screen or shows an InfoDialog, depending on the result.
 */
package com.sollerel.cargoloopandroid

import adapters.ImagesAdapter
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import classlib.IVehicleEmail
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Implements the three listener interfaces so the email dialog, the info dialog and the images
 * adapter can call back into this activity.
 */
class ImagesActivity : AppCompatActivity(), InfoDialog.InfoDialogListener, EmailDialog.EmailDialogListener, ImagesAdapter.ImagesAdapterListener {
    lateinit var app: CargoLoop
    /**
     * Coroutines launched here run on the main thread and are cancelled in onDestroy, so a send
     * still pending when the activity is destroyed is dropped.
     */
    private val scope = MainScope()
    /**
     * Stays 0 when the intent has no "UnitID"; 0 hides the email button.
     */
    var unitID: Int = 0
    var clientEmail: String? = null
    /**
     * Position of the current image. The scroll listener, both arrow buttons and the title text
     * all read or write it.
     */
    var imageIndex : Int = 0
    var images = arrayListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_images)
        // The progress fragment starts hidden and is only shown while an email is being sent.
        supportFragmentManager.beginTransaction().hide(supportFragmentManager.findFragmentById(R.id.progressFragment)!!).commit()

        app = applicationContext as CargoLoop

        unitID = intent.getIntExtra("UnitID", 0)
        clientEmail = intent.getStringExtra("ClientEmail")
        imageIndex = intent.getIntExtra("ImageIndex", 0)
        images = intent.getStringArrayListExtra("Images") ?: arrayListOf()
        if (images.size == 0) finish()
        // An out-of-range start index falls back to the first image, e.g. index 5 with 3 images
        // shows "1 of 3".
        if (imageIndex >= images.size) imageIndex = 0

        findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            finish()
        }

        // Makes each fling settle on a single whole image, so the list behaves like a pager.
        val snapHelper = PagerSnapHelper()
        snapHelper.attachToRecyclerView(findViewById<RecyclerView>(R.id.imageView))

        val imagesAdapter = ImagesAdapter(this, images)
        findViewById<RecyclerView>(R.id.imageView).adapter = imagesAdapter
        findViewById<RecyclerView>(R.id.imageView).scrollToPosition(imageIndex)
        // The title is 1-based: index 0 of 4 images reads "1 of 4".
        findViewById<TextView>(R.id.mainTitleLabel).text = "${imageIndex + 1} of ${images.size}"

        findViewById<RecyclerView>(R.id.imageView).addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val layoutManager = findViewById<RecyclerView>(R.id.imageView).layoutManager as LinearLayoutManager

                // The last visible item is taken as the current image
                val idx = layoutManager.findLastVisibleItemPosition()
                // NO_POSITION means nothing is laid out, so the previous index is kept and the
                // title is only redrawn.
                if (idx != RecyclerView.NO_POSITION)
                    imageIndex = idx

                findViewById<TextView>(R.id.mainTitleLabel).text = "${imageIndex + 1} of ${images.size}"
            }
        })

        findViewById<ImageButton>(R.id.leftButton).setOnClickListener {
            // Does nothing on the first image, so the index never goes below 0.
            if (imageIndex > 0) {
                imageIndex--
                findViewById<RecyclerView>(R.id.imageView).scrollToPosition(imageIndex)
                findViewById<TextView>(R.id.mainTitleLabel).text = "${imageIndex + 1} of ${images.size}"
            }
        }

        findViewById<ImageButton>(R.id.rightButton).setOnClickListener {
            // Does nothing on the last image, so the index never passes images.size - 1.
            if (imageIndex < images.size - 1) {
                imageIndex++
                findViewById<RecyclerView>(R.id.imageView).scrollToPosition(imageIndex)
                findViewById<TextView>(R.id.mainTitleLabel).text = "${imageIndex + 1} of ${images.size}"
            }
        }

        if (unitID != 0 && clientEmail != null) {
            findViewById<Button>(R.id.emailButton).setOnClickListener {
                val dialog = EmailDialog(clientEmail!!)
                dialog.show(supportFragmentManager, null)
            }
        }
        else {
            findViewById<Button>(R.id.emailButton).visibility = View.GONE
        }
    }

    override fun onImagesAdapterAction() {
        // The top bar's state decides the toggle, and both bars are always set to the same
        // visibility.
        if (findViewById<ConstraintLayout>(R.id.topImageView).visibility == View.VISIBLE) {
            findViewById<ConstraintLayout>(R.id.topImageView).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.bottomImageView).visibility = View.GONE
        } else {
            findViewById<ConstraintLayout>(R.id.topImageView).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.bottomImageView).visibility = View.VISIBLE
        }
    }

    override fun onEmailDialogAction(dialog: DialogFragment, recipient: String) {
        // Runs on the main scope so the fragment transactions and dialogs below touch the UI from
        // the main thread.
        scope.launch {
            supportFragmentManager.findFragmentById(R.id.progressFragment)!!.view!!.findViewById<TextView>(R.id.progressLabel).text =
                "Sending ..."
            supportFragmentManager.beginTransaction()
                .show(supportFragmentManager.findFragmentById(R.id.progressFragment)!!).commit()
            // The progress fragment is hidden again before the result is checked, whatever the
            // outcome.
            val emailSendResult = IVehicleEmail.send(unitID, recipient, app.cookie)
            supportFragmentManager.beginTransaction()
                .hide(supportFragmentManager.findFragmentById(R.id.progressFragment)!!).commit()
            val logged = emailSendResult?.logged
            val sendEmailResult = emailSendResult?.sendEmailResult
            // A false "logged" clears the user and leaves for the root screen. A null result, a
            // null flag or a false send result shows an error dialog instead. A successful send
            // shows nothing.
            if (logged == false) {
                app.user = null
                app.navigateToRoot(this@ImagesActivity)
            } else if (logged == null || sendEmailResult == null || !sendEmailResult) {
                val infoDialog = InfoDialog("Unable to send email.")
                infoDialog.show(supportFragmentManager, null)
            }
        }
    }

    /**
     * The error dialog's OK needs no follow-up here.
     */
    override fun onInfoDialogAction(dialog: DialogFragment) { }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }
}
