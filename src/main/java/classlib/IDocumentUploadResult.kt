/*
 * Pairs a nullable logged flag with a nullable integer id, both read-only.
 */
package classlib

data class IDocumentUploadResult(
    val logged: Boolean?,
    val id: Int?
)
