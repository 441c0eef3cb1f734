/*
 * Pairs a nullable logged flag with a nullable IShipment.
 */
package classlib

data class IShipmentGetResult(
    val logged:Boolean?,
    var shipment:IShipment?
)
