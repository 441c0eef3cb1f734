/*
 * Holds a nullable logged flag, a nullable ticket list and a required total row count, all
 * mutable.
 */
package classlib

data class ITicketViewGetViewResult (
    var logged: Boolean?,
    var tickets: ArrayList<ITicketView>?,
    var totalRows: Int
)
