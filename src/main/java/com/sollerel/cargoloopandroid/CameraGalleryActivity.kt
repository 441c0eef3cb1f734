/*
 * Shows the pictures held in app.pickedImages as a list and lets the user delete one after
 * confirming. The intent supplies a unit type, a picked type and a list of IDs that runs parallel
 * to app.pickedImages, so index i of one belongs to index i of the other. A tap on a delete button
 * stores that picture's ID and opens ConfirmDialog. onConfirmDialogAction then deletes it on the
 * server and removes the same index from both lists. The back button returns the IDs that remain
 * as the activity result.
 */
package com.sollerel.cargoloopandroid

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import classlib.IBookingImage
import classlib.IShipmentDocument
import classlib.IShipmentImage
import classlib.ITicketImage
import classlib.IVehicleDocument
import classlib.IVehicleImage
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class CameraGalleryActivity : AppCompatActivity(), ConfirmDialog.ConfirmDialogListener {

    private lateinit var app : CargoLoop
    /**
     * Runs on the main thread, so the coroutines can touch views; it is cancelled in onDestroy.
     */
    private val scope = MainScope()

    private lateinit var unitType: String
    private lateinit var pickedType: String
    private lateinit var pickedIDs: ArrayList<Int>
    /**
     * ID of the picture whose delete button was tapped last; 0 until the first tap.
     */
    private var pickedID = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera_gallery)

        app = applicationContext as CargoLoop

        // The casts fail if an extra is absent, so the caller must pass all three.
        unitType = intent.getStringExtra("UnitType") as String
        pickedType = intent.getStringExtra("PickedType") as String
        pickedIDs = intent.getIntegerArrayListExtra("PickedIDs") as ArrayList<Int>

        findViewById<Button>(R.id.backButton).setOnClickListener {
            val backIntent = Intent()
            // Hands back the IDs left after any deletes, so the caller can bring its own list up
            // to date.
            backIntent.putIntegerArrayListExtra("PickedIDs", pickedIDs)
            setResult(RESULT_OK, backIntent)
            finish()
        }

        val itemClickListener: View.OnClickListener = View.OnClickListener { view ->
            val holder = view.tag as CameraGalleryImagesAdapter.CameraGalleryImagesItemHolder
            // The picture's ID is stored before the dialog opens, because onConfirmDialogAction only
            // gets the answer, not which item it was for, and an earlier delete can move the item.
            pickedID = pickedIDs[holder.adapterPosition]
            // Only the delete button has this listener and the holder as its tag, so this check
            // passes for every tap that reaches here.
            if (view === holder.deleteButton)
                ConfirmDialog("Do you want to delete the picture?").show(supportFragmentManager, null)
        }

        findViewById<RecyclerView>(R.id.imagesView).apply {
            // The adapter holds the same list object as app.pickedImages, so removals made below
            // show once it is notified.
            adapter = CameraGalleryImagesAdapter(app.pickedImages, itemClickListener)
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onConfirmDialogAction(dialog: DialogFragment, confirm: Boolean) {
        // A cancelled dialog changes nothing.
        if (confirm) scope.launch {
            // Read before the call suspends, since a tap meanwhile stores another ID.
            val id = pickedID
            // delete image on the server
            if ((unitType == "Vehicle" || unitType == "Box") &&
                (pickedType == "Image" || pickedType == "Title" || pickedType == "ChangeTitle" || pickedType == "Keys" || pickedType == "ChangeKeys"))
                IVehicleImage.delete(id.toString(), app.cookie)
            else if (unitType == "Vehicle" && (pickedType == "Titles" || pickedType == "BillSales" || pickedType == "AuctionDocuments" || pickedType == "TaxForms"))
                IVehicleDocument.delete(id.toString(), app.cookie)
            else if (unitType == "Shipment" && pickedType == "Image")
                IShipmentImage.delete(id.toString(), app.cookie)
            else if (unitType == "Shipment" && (pickedType == "LoadingList" || pickedType == "BillLadings" || pickedType == "ValidatedTitles"))
                IShipmentDocument.delete(id.toString(), app.cookie)
            else if (unitType == "Ticket" && pickedType == "Image")
                ITicketImage.delete(id.toString(), app.cookie)
            else if (unitType == "Booking" && pickedType == "Image")
                IBookingImage.delete(id.toString(), app.cookie)
            // delete from the picked images, where a delete that finished meanwhile may have moved it
            val imageIndex = pickedIDs.indexOf(id)
            // A picture deleted twice is found only the first time.
            if (imageIndex < 0) return@launch
            // Removing the same index from both lists keeps them parallel; with IDs [7, 9, 12],
            // deleting 9 removes index 1 from each.
            pickedIDs.removeAt(imageIndex)
            app.pickedImages.removeAt(imageIndex)
            val imagesView = findViewById<RecyclerView>(R.id.imagesView)
            // The whole list is refreshed because every row's "n of total" label changes, not only
            // the removed row.
            imagesView.adapter!!.notifyDataSetChanged()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a pending delete, so it can't touch views after the activity is gone.
        scope.cancel()
    }
}
