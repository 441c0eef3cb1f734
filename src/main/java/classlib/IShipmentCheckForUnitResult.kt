/*
 * Pairs a nullable logged flag with a nullable unit that can be reassigned.
 */
package classlib

data class IShipmentCheckForUnitResult(val logged: Boolean?, var unit: IUnit?)
