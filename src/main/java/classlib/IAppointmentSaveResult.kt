/*
 * Holds a save result string and an optional message from the service.
 */
package classlib

data class IAppointmentSaveResult(
    var result: String,
    var message: String?
)
