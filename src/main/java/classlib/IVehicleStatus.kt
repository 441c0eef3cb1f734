/*
 * Holds a vehicle status as a short code with a display name. It also builds the status list for a
 * user role: the Transporter role gets two statuses, and any other role, including null, gets all
 * seven in a fixed order.
 */
package classlib

import java.util.Locale

class IVehicleStatus(
    val code: String,
    val name: String
) {
    /**
     * Locale.US keeps the uppercasing the same whatever the device locale is.
     */
    val uppercaseName: String = name.uppercase(Locale.US)

    companion object {
        // The Transporter role only gets the statuses it can set
        fun getList(userRole: String? = null) : ArrayList<IVehicleStatus> {
            val retVal = ArrayList<IVehicleStatus>()
            if (userRole == "Transporter") {
                retVal.add(IVehicleStatus("DSP", "Dispatched"))
                retVal.add(IVehicleStatus("DLV", "Delivered"))
            } else {
                retVal.add(IVehicleStatus("PND", "Pending"))
                retVal.add(IVehicleStatus("NEW", "New"))
                retVal.add(IVehicleStatus("DSP", "Dispatched"))
                retVal.add(IVehicleStatus("TRM", "At Terminal"))
                retVal.add(IVehicleStatus("BKD", "Booked"))
                retVal.add(IVehicleStatus("LDD", "Loaded"))
                retVal.add(IVehicleStatus("DLV", "Delivered"))
            }
            return retVal
        }
    }
}
