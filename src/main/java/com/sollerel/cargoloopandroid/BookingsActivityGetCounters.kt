/*
 * Fetches pickup, return and completed booking counts for the given status, date and terminal
 * filters, sending the app's cookie, then writes each count into its counter label on the
 * activity.
 */
package com.sollerel.cargoloopandroid

import android.widget.TextView
import classlib.IBooking
import kotlinx.coroutines.CoroutineScope

// Loads the booking counters and shows them in the activity's counter labels
suspend fun CoroutineScope.getCounters(
    pickupStatus: String,
    returnStatus: String,
    completeStatus: String,
    completeDate: String,
    completeDateFrom: String,
    completeDateTo: String,
    terminal: String,
    activity: BookingsActivity,
    pickupLabel: String,
    returnLabel: String,
    completeLabel: String
) {
    // A null result ends the function early, so all three labels keep their previous text.
    val result = IBooking.getCounters(
        pickupStatus,
        returnStatus,
        completeStatus,
        completeDate,
        completeDateFrom,
        completeDateTo,
        terminal,
        activity.app.cookie
    ) ?: return
    // For example, label "Pickup" with a count of 3 shows "(Pickup: 3)".
    activity.findViewById<TextView>(R.id.pickupCounterLabel).text = "(${pickupLabel}: ${result.pickupCount})"
    activity.findViewById<TextView>(R.id.returnCounterLabel).text = "(${returnLabel}: ${result.returnCount})"
    activity.findViewById<TextView>(R.id.completeCounterLabel).text = "(${completeLabel}: ${result.completeCount})"
}
