/*
 * Holds a read-only nullable logged flag, a nullable message list and a required total row count.
 */
package classlib

data class ITicketMessageViewGetViewResult (
    val logged   : Boolean?,
    var messages : ArrayList<ITicketMessageView>?,
    var totalRows: Int
)
