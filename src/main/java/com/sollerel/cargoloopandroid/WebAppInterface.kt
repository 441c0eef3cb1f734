/*
 * Gives JavaScript running in a WebView methods it can call once this object is registered with
 * that WebView. Each method shows a short toast in the given context: showMes shows the page's own
 * text, and the help-desk methods show fixed labels.
 */
package com.sollerel.cargoloopandroid

import android.content.Context
import android.webkit.JavascriptInterface
import android.widget.Toast

/** Instantiate the interface and set the context  */
class WebAppInterface(private val context: Context) {

    /** Show a toast from the web page  */
    @JavascriptInterface
    fun showMes(message: String) {
        Toast.makeText(this.context, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Only methods marked with this annotation can be called from page scripts.
     */
    @JavascriptInterface
    fun addHelpDeskMessage() {
        Toast.makeText(this.context, "add message", Toast.LENGTH_SHORT).show()
    }

    @JavascriptInterface
    fun deleteHelpDeskMessage() {
        Toast.makeText(this.context, "delete message", Toast.LENGTH_SHORT).show()
    }

    @JavascriptInterface
    fun markHelpDeskUnreadMessage() {
        Toast.makeText(this.context, "unread message", Toast.LENGTH_SHORT).show()
    }

    @JavascriptInterface
    fun viewHelpDeskMessage() {
        Toast.makeText(this.context, "view message", Toast.LENGTH_SHORT).show()
    }
}
