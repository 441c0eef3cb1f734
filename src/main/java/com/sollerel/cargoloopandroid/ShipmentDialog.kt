package com.sollerel.cargoloopandroid

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import classlib.IShipment

class ShipmentDialog(private val shipment: IShipment? = null) : DialogFragment() {
    /* The activity that creates an instance of this dialog fragment must
   * implement this interface in order to receive event callbacks.
   * Each method passes the DialogFragment in case the host needs to query it. */
    interface ShipmentDialogListener {
        fun onShipmentDialogAction(dialog: DialogFragment?, recipient: String?)
    }

    // Use this instance of the interface to deliver action events
    private lateinit var listener: ShipmentDialogListener

    // Override the Fragment.onAttach() method to instantiate the ShipmentDialogListener
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the ShipmentDialogListener so we can send events to the host
            listener = context as ShipmentDialogListener
        } catch (e: ClassCastException) {
            // The activity doesn't implement the interface, throw exception
            throw ClassCastException("$context must implement ShipmentDialogListener")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the Builder class for convenient dialog construction
        val activity= activity
        if (activity==null)
            throw IllegalStateException("Activity cannot be null")
        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.dialog_shipment,null)
        val emailView= view.findViewById<LinearLayout>(R.id.emailView)
        val emailSegmented= view.findViewById<RadioGroup>(R.id.emailSegmented)
        val emailYesButton= view.findViewById<RadioButton>(R.id.emailYesButton)
        val messageLabel= view.findViewById<TextView>(R.id.messageLabel)
        emailSegmented.tag=-1
        emailSegmented.clearCheck()
        messageLabel.text=""
        if (shipment?.clientEmail==null || shipment.clientEmail=="TBD") emailView.visibility=View.GONE else emailView.visibility=View.VISIBLE
        val builder = AlertDialog.Builder(activity)
        builder.setView(view)
            .setCancelable(false)
            .setPositiveButton("OK",null)

        // The fragment's own flag overrides the builder's, so it too keeps back from closing the dialog.
        isCancelable = false
        val dialog=builder.create()
        // Custom click handler keeps the dialog open until the question is answered
        dialog.setOnShowListener(DialogInterface.OnShowListener {
            val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            button.setOnClickListener {
                if (emailView.visibility==View.VISIBLE && emailSegmented.checkedRadioButtonId==-1) {
                    messageLabel.text = "Please answer the question."
                    return@setOnClickListener
                }
                val sendEmail: Boolean=emailView.visibility==View.VISIBLE && emailSegmented.checkedRadioButtonId==emailYesButton.id;
                dialog.dismiss()
                if (sendEmail) listener.onShipmentDialogAction(this@ShipmentDialog,shipment!!.clientEmail!!)
            }
        })

        return dialog
    }
}
