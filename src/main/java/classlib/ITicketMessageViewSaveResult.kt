/*
 * Pairs a read-only nullable logged flag with a mutable nullable message ID.
 */
package classlib

data class ITicketMessageViewSaveResult (
    val logged: Boolean?,
    var messageID: Int?
)
