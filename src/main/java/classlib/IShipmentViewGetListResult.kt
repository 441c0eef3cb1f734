/*
 * One shipment-list reply: login flag, page of shipments and total row count.
 */
package classlib

data class IShipmentViewGetListResult(val logged: Boolean?, var shipments: ArrayList<IShipmentView>?, var totalRows: Int)
