/*
 * Pairs a nullable logged flag with a nullable sendEmailResult boolean.
 */
package classlib

data class IEmailSendResult(
    val logged: Boolean?,
    val sendEmailResult: Boolean?
)
