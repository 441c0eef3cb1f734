/*
 * Pairs a mutable nullable logged flag with one nullable ticket view.
 */
package classlib

data class ITicketViewGetResult (
    var logged: Boolean?,
    var ticket: ITicketView?
)
