/*
 * Holds getList's result; boxes and totalRows are var so an empty list can be reset.
 */
package classlib

data class IBoxViewGetListResult(
    val logged: Boolean?,
    var boxes: ArrayList<IBoxView>?,
    var totalRows: Int
)
