package com.sollerel.cargoloopandroid

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class ShipmentPhotoDialog : DialogFragment() {
    /* The activity that creates an instance of this dialog fragment must
   * implement this interface in order to receive event callbacks.
   * Each method passes the DialogFragment in case the host needs to query it. */
    interface ShipmentPhotoDialogListener {
        fun onShipmentPhotoDialogAction(dialog: DialogFragment, actionID: Int?)
    }

    // Use this instance of the interface to deliver action events
    private lateinit var listener: ShipmentPhotoDialogListener

    // Override the Fragment.onAttach() method to instantiate the ShipmentPhotoDialogListener
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the ShipmentPhotoDialogListener so we can send events to the host
            listener = context as ShipmentPhotoDialogListener
        } catch (e: ClassCastException) {
            // The activity doesn't implement the interface, throw exception
            throw ClassCastException("$context must implement ShipmentPhotoDialogListener")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity=activity
        val dialog = activity?.let {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle("Which type of photos will be taken?")
                .setItems(arrayOf("Individual vehicle photos","General container photos")) { dialog, which ->
                    // The 'which' argument contains the index position
                    // of the selected item
                    listener.onShipmentPhotoDialogAction(this, which)
                }
                .setNegativeButton("Cancel") { dialog, which -> listener.onShipmentPhotoDialogAction(this,null)}
            return@let builder.create()
        }
        if (dialog==null)
            throw IllegalStateException("Activity cannot be null")
        else
            return dialog
    }
}
