/*
 * Builds an AlertDialog showing a message, an optional title and an optional "Navigate" button
 * that opens a URL. The message comes from a string resource ID or, failing that, from HTML text.
 * Pressing OK reports back to the host activity through InfoDialogListener. The listener is taken
 * by casting the host context in onAttach, so any host that does not implement it fails on attach.
 */
package com.sollerel.cargoloopandroid

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class InfoDialog(private val message: String? = null, private val messageID: Int? = null, private val title: String? = null,
                 private val url: String? = null) : DialogFragment() {
    interface InfoDialogListener {
        fun onInfoDialogAction(dialog: DialogFragment)
    }

    /**
     * Assigned in onAttach before the dialog is built; the OK button calls it.
     */
    private lateinit var listener: InfoDialogListener
    
    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Verify that the host activity implements the callback interface.
        try {
            // Instantiate the InfoDialogListener so we can send events to the host.
            listener = context as InfoDialogListener
        } catch (e: ClassCastException) {
            // The context doesn't implement the interface, throw exception.
            throw ClassCastException(("$context must implement InfoDialogListener"))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        closeIfRestored(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dlg = activity?.let {
            val builder  = AlertDialog.Builder(it)
            if (title != null)
                builder.setTitle(title)
            // A resource ID takes precedence over the HTML message when both are given.
            if (messageID != null)
                builder.setMessage(messageID)
            else
                builder.setMessage(Html.fromHtml(message, Html.FROM_HTML_MODE_COMPACT))
            builder.setPositiveButton("OK") { _ , _ ->
                listener.onInfoDialogAction(this)
            }
            // The Navigate button appears only for a non-null, non-blank URL. ACTION_VIEW lets the
            // system pick an app to open it.
            if (url != null && !url.isBlank())
                builder.setNeutralButton("Navigate") { _ , _ ->
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                }
            return@let builder.create()
        }
        // No dialog can be built without a host activity, so a missing one throws.
        return dlg ?: throw  IllegalStateException("Activity cannot be null")
    }
}
