/*
 * Holds a read-only logged flag together with a single IBookingImage.
 */
package classlib

data class IBookingImageUploadResult(
    val logged : Boolean,
    val image : IBookingImage
)
