/*
 * Pairs a nullable logged flag with a mutable, nullable vehicle.
 */
package classlib

data class IVehicleGetResult(
    val logged: Boolean?,
    var vehicle: IVehicle?
) {}
