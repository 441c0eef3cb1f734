/*
 * Pairs a nullable logged flag with a nullable list of users for responsibilities.
 */
package classlib

data class ITicketViewGetResponsibilitiesResult (
    var logged: Boolean?,
    var responsibilities: ArrayList<IUser>?
)
