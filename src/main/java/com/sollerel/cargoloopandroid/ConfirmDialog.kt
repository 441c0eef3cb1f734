/*
 * Shows a Yes/No confirmation with a given message and reports the choice to its host activity.
 * onAttach binds the host as the listener, and onCreate calls closeIfRestored on recreation.
 * onCreateDialog then builds the AlertDialog, whose No and Yes buttons call the listener with
 * false or true.
 */
package com.sollerel.cargoloopandroid

import android.content.Context
import android.os.Bundle
import android.app.Dialog
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class ConfirmDialog(private val message: String = "") :
    DialogFragment() {
    private lateinit var listener: ConfirmDialogListener

    interface ConfirmDialogListener {
        fun onConfirmDialogAction(dialog: DialogFragment, confirm : Boolean)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        try {
            // The host activity itself must implement the interface. Attaching to any other host
            // fails at once, with a message naming the missing interface.
            listener = context as ConfirmDialogListener
        } catch (_ : ClassCastException) {
            throw ClassCastException((context.toString() + " must implement ConfirmDialogListener"))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        closeIfRestored(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return activity?.let {
            val builder = AlertDialog.Builder(it)
                .setMessage(message)
                .setNegativeButton("No") {_, _ ->
                    listener.onConfirmDialogAction(this, false)
                }
                .setPositiveButton("Yes") {_, _ ->
                    listener.onConfirmDialogAction(this, true)
                }

            // Closing the dialog with Back or an outside touch presses neither button, so the
            // listener is not called in that case.
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }
}
