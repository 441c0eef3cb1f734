/*
 * Holds one calendar grid cell, which is a day, a month label or a blank, with flags for its date
 * position and for appointments.
 */
package com.sollerel.cargoloopandroid

import java.util.Date

class AppointmentCalendarItem(
    var value: String,
    var dateValue: Date?,
    var isDay: Boolean,
    var isBeforeCurrentDay: Boolean,
    var isCurrentDay: Boolean,
    var isMonth: Boolean,
    var isCurrentMonth: Boolean,
    var isBeforeCurrentMonth: Boolean,
    var hasAppointment: Boolean
)
