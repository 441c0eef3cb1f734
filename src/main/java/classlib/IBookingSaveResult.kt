/*
 * Holds a mutable logged flag, a message that may be null, and an IBooking.
 */
package classlib

data class IBookingSaveResult (
    var logged : Boolean,
    var message : String?,
    var booking : IBooking
)
