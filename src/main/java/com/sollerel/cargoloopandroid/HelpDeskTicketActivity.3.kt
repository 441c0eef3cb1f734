package com.sollerel.cargoloopandroid

import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import classlib.IHelpDeskStatus
import classlib.ITicketView
import classlib.IUser
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class HelpDeskTicketActivity : AppCompatActivity(), InfoDialog.InfoDialogListener {
    companion object

    lateinit var app: CargoLoop
    private val scope = MainScope()
    private lateinit var ticket: ITicketView
    private var statuses = ArrayList<IHelpDeskStatus>()
    private var responsibilities = ArrayList<IUser>()

    private fun saveTicket() {
        // An empty string means no validation error.
        var s = ""

        // New tickets need subject, requester and type before they can be saved
        if (ticket.id == null) {
            ticket.subject = findViewById<EditText>(R.id.subjectText).text.toString()

            val requestedFor = ticket.requestedFor
            val ticketType = ticket.ticketType

            s = when {
                ticket.subject.isBlank() -> "Please enter Subject"
                requestedFor == null || requestedFor.id == null -> "Please select Requested for"
                ticketType == null || ticketType.code.isBlank() -> "Please select Ticket Type"
                else -> ""
            }
        }

        // Responsibilities are required for both new and existing tickets.
        if (s == "") {
            val responsibilities = ticket.responsibilities
            if (responsibilities == null || responsibilities.size == 0)
                s = "Please select Responsibilities"
        }

        if (s != "") {
            showNotAccessible(s)
            return
        }

        // Sent as "objectType,id", or as an empty string when nothing is connected.
        var connectedTo = ""
        val connectedObject = ticket.connectedObject
        if (connectedObject != null) {
            connectedTo =
                "${connectedObject.objectType},${connectedObject.id}"
        }

        // IDs are joined with commas and the trailing comma is trimmed, so users 5 and 9 give
        // "5,9" and an empty list gives "".
        var responsibilitiesIds = ""
        val responsibilities = ticket.responsibilities
        if (responsibilities != null) {
            for (user in responsibilities)
                responsibilitiesIds += "${user.id},"
            responsibilitiesIds = responsibilitiesIds.trimEnd(',')
        }


        var followersIds = ""
        val followers = ticket.followers
        if (followers != null) {
            for (user in followers)
                followersIds += "${user.id},"
            followersIds = followersIds.trimEnd(',')
        }

        // The !! below needs requestedFor and ticketType to be set, and the checks above verify
        // that only for new tickets.
        scope.launch {
            val saveResult = ITicketView.save(
                ticket.id,
                ticket.status,
                ticket.subject,
                connectedTo,
                ticket.requestedFor!!.id!!,
                ticket.ticketType!!.code,
                ticket.priority,
                ticket.rating,
                responsibilitiesIds,
                followersIds,
                app.cookie
            )

            if (saveResult?.ticketID != null) {
                // ticket.id is not updated from saveResult, so it is still null here for a ticket
                // that was just created.
                if (ticket.id == null) {
                    showNotAccessible("New ticket created", "2")
                } else
                    showNotAccessible("Ticket saved", "3")
            } else
                showNotAccessible("Error is occured. Please try again later", "4")
        }
    }

    private fun setStatus() {
        scope.launch {
            // Statuses are fetched only while the list is empty and are then reused.
            if (statuses.size == 0)
                statuses.addAll(app.getHelpDeskStatuses())

            // The first status whose code matches wins; if none matches, the button is left
            // unchanged.
            for (status in statuses) {
                if (status.code == ticket.status) {
                    findViewById<Button>(R.id.statusButton).text = status.name

                    when (ticket.status) {
                        "O" -> findViewById<Button>(R.id.statusButton).setBackgroundResource(R.drawable.btn_red)
                        "P" -> findViewById<Button>(R.id.statusButton).setBackgroundResource(R.drawable.btn_yellow)
                        "S" -> findViewById<Button>(R.id.statusButton).setBackgroundResource(R.drawable.btn_green)
                        else -> findViewById<Button>(R.id.statusButton).setBackgroundResource(R.drawable.btn_white)
                    }

                    break
                }
            }
        }
    }

}
