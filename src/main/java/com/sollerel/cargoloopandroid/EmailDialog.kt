/*
 * Asks for a recipient email address, optionally prefilled, and passes the trimmed address to the
 * host activity. The Send button's click handler is replaced once the dialog is shown, so an empty
 * entry keeps the dialog open with an inline prompt instead of closing it. Cancel closes the
 * dialog without calling the listener.
 */
package com.sollerel.cargoloopandroid

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class EmailDialog(private val recipient: String? = null) :
    DialogFragment() {
    private lateinit var listener: EmailDialogListener

    interface EmailDialogListener {
        fun onEmailDialogAction(dialog: DialogFragment, recipient: String)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        try {
            listener = context as EmailDialogListener
        } catch (e: ClassCastException) {
            throw ClassCastException((context.toString() + " must implement EmailDialogListener"))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        closeIfRestored(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return activity?.let {
            val builder = AlertDialog.Builder(it)
            val inflater = requireActivity().layoutInflater

            // The root is null because the view gets its parent from the AlertDialog when setView
            // is applied.
            val view: View = inflater.inflate(R.layout.dialog_email, null)
            val txtEmail: EditText = view.findViewById(R.id.emailText)
            val txtMessage: TextView = view.findViewById(R.id.messageLabel)
            txtEmail.setText((recipient ?: ""))
            // The label starts empty, so no prompt shows until a send with an empty address.
            txtMessage.setText("")
            txtEmail.requestFocus()

            builder.setView(view)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Send", null)

            val dialog = builder.create().apply {
                setOnShowListener {
                    // The button exists only after the dialog is shown, so it cannot be wired
                    // before this point.
                    getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                        val email = txtEmail.text.toString().trim()
                        if (email.isEmpty()) {
                            txtMessage.setText("Please enter Recipient Email.")
                            txtEmail.requestFocus()
                            return@setOnClickListener
                        }

                        // The dialog is dismissed first, so the listener runs while the dialog is
                        // already closing.
                        dismiss()
                        listener.onEmailDialogAction(this@EmailDialog, email)
                    }
                }
            }

            dialog
        } ?: throw IllegalStateException("Activity cannot be null")
    }
}
