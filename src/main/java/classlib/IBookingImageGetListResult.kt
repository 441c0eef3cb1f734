/*
 * Holds a mutable logged flag together with a mutable list of IBookingImage items.
 */
package classlib

data class IBookingImageGetListResult(
    var logged : Boolean,
    var images : ArrayList<IBookingImage>
)
