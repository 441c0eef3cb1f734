/*
 * Holds the outcome of a login attempt: user, cookie and error text, each nullable.
 */
package classlib

data class IUserTryLoginResult (
    val user: IUser?,
    val cookie: String?,
    val error: String?
) {
}
