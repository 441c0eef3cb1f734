/*
 * Pairs a nullable logged flag with a mutable, nullable IBox reference.
 */
package classlib

data class IBoxGetResult(
    val logged: Boolean?,
    var box: IBox?
    )
