/*
 * Pairs the Logged flag from the service response with the bookings returned.
 */
package classlib

data class IBookingGetViewResult(
    var logged: Boolean,
    var bookings: ArrayList<IBooking>
)
