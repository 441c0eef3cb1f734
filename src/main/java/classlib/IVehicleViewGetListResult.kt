/*
 * Holds one getList reply: the logged flag, the vehicle page and the total row count.
 */
package classlib

data class IVehicleViewGetListResult(
        val logged: Boolean?,
        var vehicles: ArrayList<IVehicleView>?,
        var totalRows: Int
)
