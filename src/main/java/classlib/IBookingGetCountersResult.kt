/*
 * Holds a logged-in flag and the pickup, return and complete counts.
 */
package classlib

data class IBookingGetCountersResult(
    var logged: Boolean,
    var pickupCount: Int,
    var returnCount: Int,
    var completeCount: Int
)
