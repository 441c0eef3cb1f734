/*
 * Holds the nullable logged flag, exists flag and ID from a save reply.
 */
package classlib

data class IVehicleSaveTBDResult (
    val logged: Boolean?,
    val exists: Boolean?,
    val id: Int?
) {}
