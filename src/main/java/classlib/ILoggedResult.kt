/*
 * Holds a single nullable logged flag, so null differs from false.
 */
package classlib

data class ILoggedResult(val logged: Boolean?)
