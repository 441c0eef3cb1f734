package classlib

// One entry of a bookings filter list; an empty code is the list's "All" heading.
class IBookingFilter(val code: String, val name: String)
