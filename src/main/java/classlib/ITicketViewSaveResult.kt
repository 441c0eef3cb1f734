/*
 * Pairs a mutable nullable logged flag with a nullable ticket ID.
 */
package classlib

data class ITicketViewSaveResult (
    var logged  : Boolean?,
    var ticketID: Int?
)
