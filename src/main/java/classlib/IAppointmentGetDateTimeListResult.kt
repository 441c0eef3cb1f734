/*
 * Holds date strings returned by the service, plus an optional message.
 */
package classlib

import java.util.ArrayList

data class IAppointmentGetDateTimeListResult(
    var dateTimeList: ArrayList<String>,
    var message: String?
)
