package com.sollerel.cargoloopandroid

import android.widget.TextView
import classlib.IBooking
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

// Loads the booking counters and shows them in the activity's counter labels
suspend fun CoroutineScope.getCounters(
    pickupStatus: Ref.ObjectRef<String>,
    returnStatus: Ref.ObjectRef<String>,
    completeStatus: Ref.ObjectRef<String>,
    completeDate: String,
    completeDateFrom: Ref.ObjectRef<String>,
    completeDateTo: Ref.ObjectRef<String>,
    terminal: String,
    activity: BookingsActivity,
    pickupLabel: Ref.ObjectRef<String>,
    returnLabel: Ref.ObjectRef<String>,
    completeLabel: Ref.ObjectRef<String>
) {
    val cookie = activity.app.cookie
    // If no counters come back, the labels keep their previous text.
    val result = IBooking.getCounters(
        pickupStatus.element,
        returnStatus.element,
        completeStatus.element,
        completeDate,
        completeDateFrom.element,
        completeDateTo.element,
        terminal,
        cookie
    ) ?: return
    // For example, label "Pickup" and count 3 show "(Pickup: 3)".
    activity.findViewById<TextView>(R.id.pickupCounterLabel).text = "(${pickupLabel.element}: ${result.pickupCount})"
    activity.findViewById<TextView>(R.id.returnCounterLabel).text = "(${returnLabel.element}: ${result.returnCount})"
    activity.findViewById<TextView>(R.id.completeCounterLabel).text = "(${completeLabel.element}: ${result.completeCount})"
}
