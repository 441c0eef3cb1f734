package com.sollerel.cargoloopandroid

import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import classlib.IHelpDeskConnection
import classlib.IHelpDeskRequester
import classlib.ITicketView
import classlib.IUser
import com.google.android.material.divider.MaterialDivider
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class HelpDeskTicketActivity : AppCompatActivity(),
    InfoDialog.InfoDialogListener
{
    lateinit var app : CargoLoop
    private var ticketID : Int? = null
    private var connection : IHelpDeskConnection? = null
    private lateinit var ticket : ITicketView
    private val scope = MainScope()

    private var selectedStatuses = ArrayList<String>()
    private var selectedTicketTypes = ArrayList<String>()
    private var selectedPriorities = ArrayList<String>()
    private var responsibilities = ArrayList<IUser>()
    private var selectedResponsibilities = ArrayList<Int>()

    private fun initTicket() {
        // Runs on the main dispatcher, so the view calls below happen on the UI thread. Every
        // early return leaves the ticket unset and the screen as laid out.
        scope.launch {
            // Load or init ticket
            if (ticketID == null) {
                // A null ticketID means a new ticket, which starts with status "O", priority "L"
                // and the current user as requester.
                ticket = ITicketView()
                ticket.status = "O"
                ticket.priority = "L"
                ticket.requestedBy = app.user!!.id
                ticket.requestedByName = app.user!!.contactName
                ticket.requestedByRole = app.user!!.role
                // Non-employees always request for their own company, so requestedFor is filled
                // only with its id.
                if (!app.user!!.isEmployee) {
                    ticket.requestedFor = IHelpDeskRequester()
                    ticket.requestedFor!!.id = app.user!!.companyID
                }
                connection?.let { ticket.connectedObject = it }
                // The creator counts as responsible, which is what makes a new ticket editable.
                ticket.isResponsibility = true
            }
            else {
                // Load ticket
                val result = ITicketView.get(ticketID!!, true, app.cookie)
                // A missing result or missing logged flag is treated the same as no access. Only
                // an explicit false sends the user to the not-logged flow.
                if (result == null || result.logged == null) {
                    showNotAccessible(null, "1")
                    return@launch
                }
                else if (!result.logged!!) {
                    navigateNotLogged()
                    return@launch
                }
                else if (result.ticket == null) {
                    showNotAccessible("Ticket not found", "1")
                    return@launch
                }
                else {
                    ticket = result.ticket!!
                }
            }

            // Check permission to edit ticket
            val allowEdit = ticket.status != "S" && ticket.isResponsibility
            val hasPermission = ticket.isResponsibility && app.user!!.isEmployee
            // Rating is open only to a responsible non-employee, on an "S" ticket not yet rated.
            val allowRate = ticket.status == "S"
                && ticket.rating == null
                && ticket.isResponsibility
                && !app.user!!.isEmployee

            // Ticket status
            setStatus()
            // The status is always shown, but it only reacts to taps when hasPermission holds.
            findViewById<Button>(R.id.statusButton).isVisible = true
            if (hasPermission) {
                // Seeds the status picker with the current value.
                selectedStatuses.add(ticket.status)
                findViewById<Button>(R.id.statusButton).setOnClickListener { changeStatus() }
            }

            // Ticket subject
            if (ticket.id == null) {
                findViewById<TextView>(R.id.subjectLabel).isVisible = false
                findViewById<EditText>(R.id.subjectText).isVisible = true
                findViewById<EditText>(R.id.subjectText).setOnEditorActionListener { _, actionId, _ ->
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        hideKeyboard(findViewById<EditText>(R.id.subjectText))
                        true
                    }
                    else
                        false
                }
            }
            else {
                findViewById<EditText>(R.id.subjectText).isVisible = false
                findViewById<TextView>(R.id.subjectLabel).text = ticket.subject
                findViewById<TextView>(R.id.subjectLabel).isVisible = true
                findViewById<TextView>(R.id.ticketNumberLabel).text = ticket.number
            }

            // Connected to
            setConnectedTo()
            if (allowEdit) {
                if (app.user!!.isEmployee) {
                    findViewById<TextView>(R.id.connectedToButton).setTextColor(getColor(R.color.color_link))
                    findViewById<TextView>(R.id.connectedToButton).setOnClickListener { changeConnectedTo() }
                }
            }

            // Requested By
            findViewById<TextView>(R.id.requestedByLabel).text = ticket.requestedByName + " (" + ticket.requestedByRole + ')'

            // Requested For
            if (app.user!!.isEmployee) {
                // The requester can only be picked before the first save. After that it is
                // read-only and requestedFor must be present.
                if (ticket.id == null) {
                    findViewById<TextView>(R.id.requestedForButton).setTextColor(getColor(R.color.color_link))
                    findViewById<TextView>(R.id.requestedForButton).setOnClickListener { changeRequestedFor() }
                }
                else {
                    findViewById<TextView>(R.id.requestedForLabel).text = ticket.requestedFor!!.name
                }
                findViewById<LinearLayout>(R.id.requestedForView).isVisible = true
            }
            else {
                findViewById<LinearLayout>(R.id.requestedForView).isVisible = false
            }

            // Ticket Type
            if (ticket.id != null)
                findViewById<TextView>(R.id.ticketTypeLabel).text = ticket.ticketType!!.name
            if (ticket.id == null || allowEdit && app.user!!.isEmployee) {
                findViewById<TextView>(R.id.ticketTypeButton).setTextColor(getColor(R.color.color_link))
                if (ticket.id != null)
                    selectedTicketTypes.add(ticket.ticketType!!.code)
                findViewById<TextView>(R.id.ticketTypeButton).setOnClickListener { changeTicketType() }
            }

            // Created Date
            if (ticket.id != null) {
                findViewById<TextView>(R.id.createdLabel).text = ticket.createdDate ?: "-"
                if (ticket.lastMessageDate != null) {
                    findViewById<TextView>(R.id.lastMessageLabel).text = ticket.lastMessageDate
                }
            }

            // Priority
            if (app.user!!.isEmployee) {
                setPriority()
                if (allowEdit) {
                    findViewById<Button>(R.id.priorityButton).setTextColor(getColor(R.color.color_link))
                    selectedPriorities.add(ticket.priority)
                    findViewById<Button>(R.id.priorityButton).setOnClickListener { changePriority() }
                }
                findViewById<LinearLayout>(R.id.priorityView).isVisible = true
            }
            else {
                findViewById<LinearLayout>(R.id.priorityView).isVisible = false
            }

            // Rating
            if (ticket.status == "S") {
                if (ticket.rating != null) {
                    setRating()
                }
                else if (ticket.isResponsibility) {
                    if (!app.user!!.isEmployee) {
                        findViewById<TextView>(R.id.ratingButton).setTextColor(getColor(R.color.color_link))
                        findViewById<TextView>(R.id.ratingButton).setOnClickListener { changeRating() }
                    }
                }
                findViewById<MaterialDivider>(R.id.ratingDivider).isVisible = true
                findViewById<LinearLayout>(R.id.ratingView).isVisible = true
            }
            else {
                findViewById<MaterialDivider>(R.id.ratingDivider).isVisible = false
                findViewById<LinearLayout>(R.id.ratingView).isVisible = false
            }

            // Responsibilities
            if (ticket.responsibilities == null)
                ticket.responsibilities = ArrayList()
            // The count is taken from the same list the adapter shows. Sorting is done in place,
            // so the ticket's own list is reordered too.
            findViewById<TextView>(R.id.responsibilityCountLabel).text = "(${ticket.responsibilities!!.size})"
            ticket.responsibilities!!.sortBy { it.contactName }
            val responsibilityAdapter = UsersAdapter(ticket.responsibilities!!)
            findViewById<RecyclerView>(R.id.responsibilityView).adapter = responsibilityAdapter
            // Every responsible user must have an id, since the ids seed the picker selection.
            if (allowEdit) {
                for (user in ticket.responsibilities!!) {
                    selectedResponsibilities.add(user.id!!)
                }
                findViewById<Button>(R.id.responsibilityButton).isVisible = true
                findViewById<Button>(R.id.responsibilityButton).setOnClickListener { changeResponsibilities() }
            }
            else
                findViewById<Button>(R.id.responsibilityButton).isVisible = false

            // Followers
            if (ticket.followers == null)
                ticket.followers = ArrayList()
            ticket.followers!!.sortBy { it.contactName }
            val followersAdapter = UsersAdapter(ticket.followers!!)
            findViewById<RecyclerView>(R.id.followerView).adapter = followersAdapter
            setFollowers(allowEdit)
            // For status "S" this runs after setFollowers, so hiding the not-following label here
            // takes effect last.
            if (ticket.status != "S") {
                findViewById<Button>(R.id.followerButton).isVisible = true
                findViewById<Button>(R.id.followerButton).setOnClickListener { changeFollowers() }
            }
            else {
                findViewById<Button>(R.id.followerButton).isVisible = false
                findViewById<TextView>(R.id.notFollowingLabel).isVisible = false
            }

            // Save button
            if (ticket.status == "S" && !allowEdit && !hasPermission && !allowRate) {
                findViewById<Button>(R.id.saveButton).isVisible = false
            }
            else {
                findViewById<Button>(R.id.saveButton).isVisible = true
                findViewById<Button>(R.id.saveButton).setOnClickListener { saveTicket() }
            }
        }
    }

    companion object
}
