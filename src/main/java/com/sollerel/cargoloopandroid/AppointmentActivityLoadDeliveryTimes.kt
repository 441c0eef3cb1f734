/*
 * Asks for the open delivery times using the chosen date, the units picker value and the trimmed
 * first lot number, then either explains a problem in a dialog or fills the time picker. A null
 * response shows a not-accessible dialog. A warning, or an empty list with no warning, becomes a
 * message dialog that can carry a link. Otherwise the first slot is selected, copied onto the time
 * button, and the screen scrolls down to the picker. It needs appointmentDate to be set first.
 */
package com.sollerel.cargoloopandroid

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.ScrollView

import classlib.IAppointment

suspend fun AppointmentActivity.loadDeliveryTimes() {
    deliveryTimeList.clear()
    val response = IAppointment.getDeliveryTimeList(
        appointmentDate!!,
        findViewById<NumberPicker>(R.id.unitsCountPicker).value,
        findViewById<EditText>(R.id.lotNumberText).text.toString().trim(),
        appointment.id,
    )

    if (response == null)
        InfoDialog(null, R.string.message_not_accessible).show(supportFragmentManager, null)
    else {
        // The list is replaced before any message check, so it holds the response's times even
        // when a dialog is shown instead.
        deliveryTimeList = response.dateTimeList
        val warning = response.message
        var message: String? = null
        var linkText: String? = null

        if (warning.isNullOrBlank()) {
            if (response.dateTimeList.size == 0)
                message = "There is no available Delivery Time"
        } else {
            // This is an exact, case-sensitive match on the server's text.
            if (warning == "vehicle not found")
                message =
                    "Appointments are not available for Non-CargoLoop units. Please enter the unit to CargoLoop before scheduling the appointment"
            else {
                // Pull the link target out of an embedded <a href='...'>...</a> and keep the anchor text in the message
                var idx = warning.indexOf("<a href='", ignoreCase = true)
                if (idx == -1)
                    message = warning
                else {
                    // Nine is the length of "<a href='". For example, "See <a href='u'>here</a>
                    // now" gives idx 4, link "u", anchor "here", and finally the message "See here
                    // now".
                    val urlStart = idx + 9
                    var urlStartText = warning.indexOf("'>", startIndex = idx, ignoreCase = true)
                    val urlEndText = warning.indexOf("</a>", startIndex = urlStartText, ignoreCase = true)
                    linkText = warning.substring(urlStart, urlStartText)
                    message = warning.substring(urlStartText + 2, urlEndText)
                    if (idx > 0)
                        message = warning.substring(0, idx) + message
                    urlStartText = urlEndText + 4
                    if (warning.length > urlStartText)
                        message += warning.substring(urlStartText)
                }
            }
        }

        if (message != null)
            // The link target, when one was found, is passed to the dialog separately from the
            // plain message.
            InfoDialog(message, null, null, linkText).show(supportFragmentManager, null)
        else {
            findViewById<NumberPicker>(R.id.timePicker).displayedValues = null
            if (deliveryTimeList.size > 0) {
                findViewById<NumberPicker>(R.id.timePicker).maxValue = deliveryTimeList.size - 1
                findViewById<NumberPicker>(R.id.timePicker).displayedValues =
                    deliveryTimeList.toTypedArray()
                // The first slot is selected, and the time button shows the same label so the two
                // agree.
                findViewById<NumberPicker>(R.id.timePicker).value = 0
                findViewById<Button>(R.id.timeButton).text =
                    deliveryTimeList[findViewById<NumberPicker>(R.id.timePicker).value]
            }
            findViewById<NumberPicker>(R.id.timePicker).visibility = View.VISIBLE
            // Posting delays the scroll until after layout, so the newly shown picker is counted
            // in the scroll range.
            findViewById<ScrollView>(R.id.appointmentScrollView).post {
                findViewById<ScrollView>(R.id.appointmentScrollView).fullScroll(View.FOCUS_DOWN)
            }
        }
    }
}
