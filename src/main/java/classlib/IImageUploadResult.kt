/*
 * Holds an image upload's logged flag, id and thumbnail URL, each nullable.
 */
package classlib

data class IImageUploadResult(val logged: Boolean?, val id: Int?, val thumbnailURL: String?)
