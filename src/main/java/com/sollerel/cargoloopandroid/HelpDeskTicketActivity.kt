/*
 * Shows one help desk ticket and lets the user edit it and send it to the server. The ticket is
 * either new, built from the signed-in user and an optional unit passed in the intent, or loaded
 * by id. onCreate reads the extras and hides the optional controls, then initTicket fills the
 * ticket and, in a main-thread coroutine, shows and wires each section from three flags. Those
 * flags come from the ticket's status, its isResponsibility and the user's isEmployee. Each picker
 * is a bottom sheet built on first use whose adapter shares a selection list with the activity,
 * and the sheet's apply handler copies that selection onto ticket. saveTicket validates the
 * ticket, flattens it to strings and saves it, then reports through an InfoDialog whose tag
 * onInfoDialogAction turns into the activity result.
 */
package com.sollerel.cargoloopandroid

import adapters.HelpDeskFiltersPrioritiesAdapter
import adapters.HelpDeskFiltersRatingsAdapter
import adapters.HelpDeskFiltersRequestersAdapter
import adapters.HelpDeskFiltersStatusesAdapter
import adapters.HelpDeskFiltersTicketTypesAdapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import classlib.IHelpDeskConnection
import classlib.IHelpDeskPriority
import classlib.IHelpDeskRating
import classlib.IHelpDeskRequester
import classlib.IHelpDeskStatus
import classlib.IHelpDeskTicketType
import classlib.ITicketView
import classlib.IUser

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.divider.MaterialDivider

import java.util.ArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Screen for one help desk ticket. It is opened with either a TicketID extra, or a UnitID extra
 * plus UnitType, UnitCol1 and UnitCol2. The status is picked in a bottom sheet that reuses the
 * filters layout. The connected-to and requested-for pickers are bottom sheets built on first use
 * and reused on later openings.
 */
class HelpDeskTicketActivity : AppCompatActivity(), InfoDialog.InfoDialogListener {
    /**
     * Tags given to the InfoDialog shown by showNotAccessible; onInfoDialogAction reads the closed
     * dialog's tag back to decide whether to finish and with which result code, so the four values
     * only need to differ from each other.
     */
    companion object {
        private const val TAG_NAVIGATE_BACK = "1"
        private const val TAG_TICKET_CREATED = "2"
        private const val TAG_TICKET_ERROR = "4"
        private const val TAG_TICKET_SAVED = "3"
    }

    /**
     * Unit passed in through the UnitID extras; built only when no TicketID extra is present, and
     * copied onto a new ticket by initTicket so the connected-to section starts filled.
     */
    private var connection: IHelpDeskConnection? = null
    /**
     * Assigned inside the initTicket coroutine, either as a freshly built ticket or from the
     * server result; the section handlers wired there run after that assignment.
     */
    private lateinit var ticket: ITicketView
    /**
     * Status lookup list, fetched once by setStatus and reused on every later call because it is
     * refilled only while empty.
     */
    private var statuses = ArrayList<IHelpDeskStatus>()
    /**
     * Selection edited by the status sheet; it is seeded with the ticket's status in initTicket
     * and the sheet only ever reads and writes index 0.
     */
    private var selectedStatuses = ArrayList<String>()
    /**
     * Requester lookup list, fetched on the first opening of the requested-for sheet.
     */
    private var requestedForList = ArrayList<IHelpDeskRequester>()
    /**
     * Ids chosen in the requested-for sheet; the row handler keeps at most one id here by
     * overwriting index 0.
     */
    private var selectedRequestedForList = ArrayList<Int>()
    /**
     * Ticket type lookup list, fetched on the first opening of the ticket type sheet and searched
     * by code when a type is applied.
     */
    private var ticketTypes = ArrayList<IHelpDeskTicketType>()
    /**
     * Code of the ticket type picked in the sheet, at most one entry; seeded from a loaded
     * ticket's type in initTicket.
     */
    private var selectedTicketTypes = ArrayList<String>()
    private var priorities = ArrayList<IHelpDeskPriority>()
    /**
     * Single priority code edited by the priority sheet; seeded in initTicket when editing is
     * allowed and overwritten when a ticket type is applied.
     */
    private var selectedPriorities = ArrayList<String>()
    private var ratings = ArrayList<IHelpDeskRating>()
    /**
     * Rating code picked in the rating sheet, at most one entry; emptied or restored to
     * ticket.rating on cancel.
     */
    private var selectedRatings = ArrayList<String>()
    /**
     * Every user that can be made responsible, fetched once by changeResponsibilities; new
     * responsibilities are copied from here by id.
     */
    private var responsibilities = ArrayList<IUser>()
    /**
     * Ids of the checked responsibilities; unlike the other selections this one may hold many ids,
     * and it is reconciled with ticket.responsibilities when the sheet is applied.
     */
    private var selectedResponsibilities = ArrayList<Int>()
    /**
     * Search results shown in the connection sheet; the list object is shared with
     * ConnectionsAdapter, so it is cleared and refilled in place rather than replaced.
     */
    var connections = ArrayList<IHelpDeskConnection>()
    /**
     * Copy of the connection picked in the sheet; the row handler keeps at most one entry and
     * matches rows by objectType plus id.
     */
    private var selectedConnections = ArrayList<IHelpDeskConnection>()
    /**
     * Set only from the TicketID extra; null makes initTicket build a new ticket instead of
     * loading one.
     */
    private var ticketID: Int? = null
    lateinit var app: CargoLoop
    /**
     * Lists inside the bottom sheets, looked up when each sheet is first built; handlers use them
     * to refresh rows after the shared selection changes.
     */
    private var prioritiesView: RecyclerView? = null
    private var statusesView: RecyclerView? = null
    private var requestedForListView: RecyclerView? = null
    var connectionsView: RecyclerView? = null
    private var ticketTypesView: RecyclerView? = null
    private var ratingsView: RecyclerView? = null
    private var responsibilitiesView: RecyclerView? = null
    /**
     * Coroutines launched here run on the main thread, so they can set views directly after a
     * suspending load returns.
     */
    private val scope: CoroutineScope = MainScope()
    /**
     * Each sheet stays null until its first opening; the sheet and its adapter are then kept and
     * reused, so later openings only refresh the rows.
     */
    private  var prioritiesDialog : BottomSheetDialog? = null
    private var statusesDialog: BottomSheetDialog? = null
    private var requestedForDialog: BottomSheetDialog? = null
    private var ticketTypesDialog: BottomSheetDialog? = null
    private var ratingsDialog : BottomSheetDialog? = null
    private var responsibilitiesDialog: BottomSheetDialog? = null
    private var connectionsDialog: BottomSheetDialog? = null
    /**
     * Set when the connection sheet is first built; they are read only after that point, when each
     * opening resets them.
     */
    private lateinit var connectionsSearchText: EditText
    private lateinit var connectionsTypeSpinner: Spinner

    /**
     * Sets up the static screen: it reads the extras, wires back and unit navigation, hides every
     * control whose state depends on the ticket, then starts initTicket, which shows them again
     * once the ticket is known.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_helpdesk_ticket)
        // Keeps the keyboard closed when the screen opens, even though the layout holds a subject
        // field.
        this@HelpDeskTicketActivity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        // Requires the application object to be of this app's application type; the user, cookie
        // and lookup loaders all come from it.
        this.app = applicationContext as CargoLoop

        // TicketID takes precedence when both extras are present; with UnitID, the UnitType,
        // UnitCol1 and UnitCol2 extras must all be present or the !! throws.
        if (this.intent.hasExtra("TicketID")) this.ticketID = this.intent.getIntExtra("TicketID", 0)
        else if (this.intent.hasExtra("UnitID")) {
            this.connection = IHelpDeskConnection()
            this.connection!!.id = this.intent.getIntExtra("UnitID", 0)
            this.connection!!.objectType = this.intent.getStringExtra("UnitType")!!
            this.connection!!.col1 = this.intent.getStringExtra("UnitCol1")!!
            this.connection!!.col2 = this.intent.getStringExtra("UnitCol2")!!
        }

        val backButton = this.findViewById<Button>(R.id.backButton)
        backButton.setOnClickListener {
            this.finish()
        }

        val connectedToUnitView = this.findViewById<LinearLayout>(R.id.connectedToUnitView)
        // Tapping the connected unit opens the matching detail screen: "V" opens VehicleActivity,
        // "B" BoxActivity and "C" ShipmentActivity, each with the unit id; any other type, or no
        // connected object, opens nothing.
        connectedToUnitView.setOnClickListener {
            var i: Intent? = null

            if (this.ticket.connectedObject != null)
                if (ticket.connectedObject!!.objectType == "V") {
                    i = Intent(this, VehicleActivity::class.java)
                    i.putExtra("VehicleID", ticket.connectedObject!!.id)
                }
                else if (ticket.connectedObject!!.objectType == "B") {
                    i = Intent(this, BoxActivity::class.java)
                    i.putExtra("BoxID", ticket.connectedObject!!.id)
                }
                else if (ticket.connectedObject!!.objectType == "C") {
                    i = Intent(this, ShipmentActivity::class.java)
                    i.putExtra("ShipmentID", ticket.connectedObject!!.id)
                }

            if (i != null) this.startActivity(i)
        }

        // These controls stay hidden until initTicket decides from the loaded ticket and user
        // whether to show them.
        this.findViewById<Button>(R.id.statusButton).visibility = View.GONE
        this.findViewById<EditText>(R.id.subjectText).visibility = View.GONE

        // Requires a non-null app.user; non-employees never see the requested-for and priority rows.
        if (!this.app.user!!.isEmployee) {
            this.findViewById<LinearLayout>(R.id.requestedForView).visibility = View.GONE
            this.findViewById<LinearLayout>(R.id.priorityView).visibility = View.GONE
        }

        this.findViewById<MaterialDivider>(R.id.ratingDivider).visibility = View.GONE
        this.findViewById<LinearLayout>(R.id.ratingView).visibility = View.GONE
        // One divider decoration shared by the responsibility and follower lists
        val decoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        this.findViewById<RecyclerView>(R.id.responsibilityView).addItemDecoration(decoration)
        this.findViewById<Button>(R.id.responsibilityButton).visibility = View.GONE
        this.findViewById<TextView>(R.id.notFollowingLabel).visibility = View.GONE
        this.findViewById<RecyclerView>(R.id.followerView).addItemDecoration(decoration)
        this.findViewById<Button>(R.id.followerButton).visibility = View.GONE
        this.findViewById<Button>(R.id.saveButton).visibility = View.GONE

        // Starts loading or building the ticket; everything hidden above is shown again from
        // there.
        this.initTicket()
    }

    /**
     * Builds or loads the ticket, then lays out every section in one pass; each step that needs
     * lookup data starts its own coroutine through setStatus, setPriority or setRating.
     */
    private fun initTicket() {
        scope.launch {
            // Load or init ticket
            if (ticketID == null) {
                ticket = ITicketView()
                ticket.status = "O"
                ticket.priority = "L"
                ticket.requestedBy = app.user!!.id
                ticket.requestedByName = app.user!!.contactName
                ticket.requestedByRole = app.user!!.role
                if (!app.user!!.isEmployee) {
                    ticket.requestedFor = IHelpDeskRequester()
                    ticket.requestedFor!!.id = app.user!!.companyID
                }
                connection?.let { ticket.connectedObject = it }
                // The creator counts as responsible, so allowEdit below is true for a new ticket
                // because "O" is not "S".
                ticket.isResponsibility = true
            }
            else {
                // Load ticket
                val result = ITicketView.get(ticketID!!, true, app.cookie)
                if (result == null || result.logged == null) {
                    showNotAccessible(null, TAG_NAVIGATE_BACK)
                    return@launch
                }
                else if (!result.logged!!) {
                    navigateNotLogged()
                    return@launch
                }
                else if (result.ticket == null) {
                    showNotAccessible("Ticket not found", TAG_NAVIGATE_BACK)
                    return@launch
                }
                else {
                    ticket = result.ticket!!
                }
            }

            // Check permission to edit ticket
            val allowEdit = ticket.status != "S" && ticket.isResponsibility
            val hasPermission = ticket.isResponsibility && app.user!!.isEmployee
            val allowRate = ticket.status == "S"
                && ticket.rating == null
                && ticket.isResponsibility
                && !app.user!!.isEmployee

            // Ticket status
            setStatus()
            findViewById<Button>(R.id.statusButton).isVisible = true
            // Only employees who are responsible can change the status; seeding selectedStatuses
            // here gives the status sheet the element at index 0 that it reads and writes.
            if (hasPermission) {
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
            // The connected-to link is active only for employees on an editable ticket; otherwise
            // the section shows its value without a handler.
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
                // Employees choose the requester only while creating a ticket; a loaded ticket
                // shows its stored requester and so must have requestedFor set, or the !! throws.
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
            // The type stays changeable for new tickets and, on loaded ones, only for employees
            // who may edit; the current code is seeded so the sheet opens on it.
            if (ticket.id == null || allowEdit && app.user!!.isEmployee) {
                findViewById<TextView>(R.id.ticketTypeButton).setTextColor(getColor(R.color.color_link))
                if (ticket.id != null)
                    selectedTicketTypes.add(ticket.ticketType!!.code)
                findViewById<TextView>(R.id.ticketTypeButton).setOnClickListener { changeTicketType() }
            }

            // Created Date
            if (ticket.id != null) {
                // A loaded ticket without a created date shows "-"; the last message date is
                // written only when present.
                findViewById<TextView>(R.id.createdLabel).text = ticket.createdDate ?: "-"
                if (ticket.lastMessageDate != null) {
                    findViewById<TextView>(R.id.lastMessageLabel).text = ticket.lastMessageDate
                }
            }

            // Priority
            if (app.user!!.isEmployee) {
                // Priority is shown to employees only, and becomes changeable when the ticket is
                // editable; the seeded code gives the priority sheet its index 0.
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
            findViewById<TextView>(R.id.responsibilityCountLabel).text = "(${ticket.responsibilities!!.size})"
            ticket.responsibilities!!.sortBy { it.contactName }
            val responsibilityAdapter = UsersAdapter(ticket.responsibilities!!)
            findViewById<RecyclerView>(R.id.responsibilityView).adapter = responsibilityAdapter
            if (allowEdit) {
                // Seeds the sheet's checks from the current responsibilities; each user here must
                // have an id or the !! throws.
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
            // Following can be toggled on any ticket whose status is not "S", independent of
            // allowEdit.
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

    /**
     * Checks the ticket, flattens the connection, responsibilities and followers to strings, and
     * saves in a coroutine; on a new ticket it first reads the subject from the text field.
     */
    private fun saveTicket() {
        var errorMessage = ""

        // New tickets need subject, requester and type before they can be saved
        if (ticket.id == null) {
            ticket.subject = findViewById<EditText>(R.id.subjectText).text.toString()

            val requestedFor = ticket.requestedFor
            val ticketType = ticket.ticketType

            // The first failing check wins, so a ticket missing both subject and type reports only
            // the subject.
            errorMessage = when {
                ticket.subject.isBlank() -> "Please enter Subject"
                requestedFor == null || requestedFor.id == null -> "Please select Requested for"
                ticketType == null || ticketType.code.isBlank() -> "Please select Ticket Type"
                else -> ""
            }
        }

        // Every save, new or existing, needs at least one responsibility.
        if (errorMessage == "") {
            val responsibilities = ticket.responsibilities
            if (responsibilities == null || responsibilities.size == 0)
                errorMessage = "Please select Responsibilities"
        }

        // The message dialog has no tag, so closing it leaves the activity open for corrections.
        if (errorMessage != "") {
            showNotAccessible(errorMessage)
            return
        }

        // Sent as type and id joined by a comma, for example "V,42"; no connection sends an empty
        // string.
        var connectedTo = ""
        val connectedObject = ticket.connectedObject
        if (connectedObject != null) {
            connectedTo =
                "${connectedObject.objectType},${connectedObject.id}"
        }

        // Ids are joined with commas and the trailing comma trimmed, so users 7 and 9 give "7,9"
        // and an empty list gives "".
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

        scope.launch {
            // requestedFor.id and ticketType are checked above for new tickets; a loaded ticket
            // carries them from the server, and a missing value throws on the !!.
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

            // A non-null ticketID in the result counts as success; the tag chosen here makes
            // closing the dialog finish with RESULT_OK, while the error tag finishes with
            // RESULT_CANCELED.
            if (saveResult?.ticketID != null) {
                if (ticket.id == null) {
                    showNotAccessible("New ticket created", TAG_TICKET_CREATED)
                } else
                    showNotAccessible("Ticket saved", TAG_TICKET_SAVED)
            } else
                showNotAccessible("Error is occured. Please try again later", TAG_TICKET_ERROR)
        }
    }

    /**
     * Fetches the statuses once, finds the one whose code matches ticket.status, and shows its
     * name; "O" gets the red background, "P" yellow, "S" green and any other code white, while an
     * unmatched code leaves the button as it was.
     */
    private fun setStatus() {
        scope.launch {
            if (statuses.size == 0)
                statuses.addAll(app.getHelpDeskStatuses())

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

    /**
     * Builds the status sheet on first use with the shared filters layout; the view found as
     * filterApplyButton closes the sheet and resets the selection to the ticket's status, and the
     * one found as filtersClearButton copies the selection onto the ticket and redraws the status
     * button.
     */
    private fun changeStatus() {
        if (statusesDialog == null) {
            statusesDialog = BottomSheetDialog(this)
            statusesDialog!!.behavior.state = BottomSheetBehavior.STATE_EXPANDED
            statusesDialog!!.setContentView(R.layout.activity_filters)

            val cancelButton = statusesDialog!!.findViewById<Button>(R.id.filterApplyButton)
            val applyButton = statusesDialog!!.findViewById<Button>(R.id.filtersClearButton)
            statusesView = statusesDialog!!.findViewById(R.id.filterView)

            cancelButton?.setOnClickListener {
                statusesDialog!!.dismiss()

                selectedStatuses[0] = ticket.status
            }

            applyButton?.setOnClickListener {
                statusesDialog!!.dismiss()

                ticket.status = selectedStatuses[0]
                setStatus()
            }

            val divider = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
            statusesView!!.addItemDecoration(divider)

            val listener = View.OnClickListener {
                // The row's tag is cast to the adapter's holder to find the tapped position; the
                // tapped code replaces index 0, so only one status is ever chosen.
                val holder = it.tag as HelpDeskFiltersStatusesAdapter.FiltersItemHolder
                val status = statuses[holder.adapterPosition]

                selectedStatuses[0] = status.code
                statusesView!!.adapter!!.notifyDataSetChanged()
            }

            val adapter = HelpDeskFiltersStatusesAdapter(statuses, selectedStatuses, listener)
            statusesView!!.adapter = adapter
        }

        // Refreshes on every opening so the checks match a selection that a cancel may have reset.
        statusesView!!.adapter!!.notifyDataSetChanged()
        statusesDialog!!.show()
    }

    /**
     * Fills the two connected-to labels by type, for example "Booking#: " and "Container#: " for
     * "C"; an unknown type shows blank labels, and with no connected object the plain label is
     * shown instead of the unit box.
     */
    private fun setConnectedTo() {
        if (ticket.connectedObject != null) {
            when (ticket.connectedObject!!.objectType) {
                "C" -> {
                    findViewById<TextView>(R.id.connectedToUnitLabel1).text =
                        "Booking#: ${ticket.connectedObject!!.col1}"
                    findViewById<TextView>(R.id.connectedToUnitLabel2).text =
                        "Container#: ${ticket.connectedObject!!.col2}"
                }
                "B" -> {
                    findViewById<TextView>(R.id.connectedToUnitLabel1).text =
                            ticket.connectedObject!!.col1
                    findViewById<TextView>(R.id.connectedToUnitLabel2).text =
                            "Tracking#: ${ticket.connectedObject!!.col2}"
                }
                "V" -> {
                    findViewById<TextView>(R.id.connectedToUnitLabel1).text =
                            ticket.connectedObject!!.col1
                    findViewById<TextView>(R.id.connectedToUnitLabel2).text =
                        "Lot#: ${ticket.connectedObject!!.col2}"
                }
                else -> {
                    findViewById<TextView>(R.id.connectedToUnitLabel1).text = ""
                    findViewById<TextView>(R.id.connectedToUnitLabel2).text = ""
                }
            }

            findViewById<TextView>(R.id.connectedToLabel).visibility = View.GONE
            findViewById<LinearLayout>(R.id.connectedToUnitView).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.connectedToLabel).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.connectedToUnitView).visibility = View.GONE
        }
    }

    /**
     * Builds the connection search sheet on first use and resets its spinner, text, results and
     * selection on every opening.
     */
    private fun changeConnectedTo() {
        if (connectionsDialog == null) {
            connectionsDialog = BottomSheetDialog(this)
            connectionsDialog!!.behavior.state = BottomSheetBehavior.STATE_EXPANDED
            connectionsDialog!!.setContentView(R.layout.activity_helpdesk_connections)
            val bottomSheet = connectionsDialog!!.findViewById<View>(R.id.design_bottom_sheet)
            // The sheet is made the screen height minus 100 pixels, so on a 2400 pixel display it
            // is 2300 pixels tall.
            bottomSheet?.getLayoutParams()?.height = Resources.getSystem().getDisplayMetrics().heightPixels-100


            val cancelButton = connectionsDialog!!.findViewById<Button>(R.id.cancelButton)
            val selectButton = connectionsDialog!!.findViewById<Button>(R.id.selectButton)

            connectionsTypeSpinner = connectionsDialog!!.findViewById(R.id.typeSpinner)!!
            connectionsSearchText = connectionsDialog!!.findViewById(R.id.searchText)!!
            connectionsView = connectionsDialog!!.findViewById(R.id.connectionsView)

            // Cancel throws away the pick and leaves ticket.connectedObject unchanged.
            cancelButton?.setOnClickListener {
                connectionsDialog!!.dismiss()
                selectedConnections.clear()
            }

            // Applying with nothing selected removes the connection from the ticket; otherwise the
            // copied selection becomes the connected object.
            selectButton?.setOnClickListener {
                connectionsDialog!!.dismiss()
                if (selectedConnections.size != 0) {
                    ticket.connectedObject = selectedConnections[0]
                } else {
                    ticket.connectedObject = null
                }
                setConnectedTo()
            }

            // spinner
            val spinnerItems = arrayOf("Vehicle", "Box", "Container")
            val spinnerAdapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerItems)
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            connectionsTypeSpinner.adapter = spinnerAdapter

            // A search runs only on the keyboard's search action and only for non-blank text,
            // which is trimmed before use.
            connectionsSearchText.setOnEditorActionListener{ v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard(connectionsSearchText)
                    if(!connectionsSearchText.text.isNullOrBlank()) {
                        getUnits(connectionsTypeSpinner.selectedItemPosition, connectionsSearchText.text.toString().trim())
                    }
                    true;
                } else {
                    false;
                }
            }

            val dividerItemDecoration = DividerItemDecoration(
                    this,
                    DividerItemDecoration.VERTICAL)
            connectionsView!!.addItemDecoration(dividerItemDecoration)

            // Tapping the selected row clears the selection, and tapping any other row replaces it
            // with a copy of that row's fields; the copy keeps the selection even when connections
            // is cleared for the next search.
            val onClickListener = View.OnClickListener { view ->
                val viewHolder = view.tag as ConnectionsAdapter.FiltersItemHolder
                val position = viewHolder.adapterPosition
                val newConnection = connections.get(position)

                var selected = selectedConnections.find { it.objectType == newConnection.objectType && it.id == newConnection.id }

                selectedConnections.clear()
                if (selected == null) {
                    val connectedObject = IHelpDeskConnection()
                    connectedObject.objectType = newConnection.objectType
                    connectedObject.id = newConnection.id
                    connectedObject.col1 = newConnection.col1
                    connectedObject.col2 = newConnection.col2
                    connectedObject.col3 = newConnection.col3
                    connectedObject.col4 = newConnection.col4
                    connectedObject.col5 = newConnection.col5
                    selectedConnections.add(connectedObject)
                }
                connectionsView!!.adapter!!.notifyDataSetChanged()
            }

            val connectionsAdapter = ConnectionsAdapter(connections, selectedConnections, onClickListener)

            connectionsView!!.adapter = connectionsAdapter
        }

        // The reset runs before show so a reopened sheet starts with no results and no pick.
        connectionsTypeSpinner.setSelection(0)
        connectionsSearchText.getText().clear()
        connections.clear()
        selectedConnections.clear()

        connectionsView!!.adapter!!.notifyDataSetChanged()

        connectionsDialog!!.show()
    }

    /**
     * Maps the spinner position to a type code, with any unknown position falling back to "V",
     * then runs the two-argument String overload of getUnits in the main scope.
     */
    private fun getUnits(index: Int, text: String) {
        val type = when(index) {
            0 -> "V"
            1 -> "B"
            2 -> "C"
            else -> "V"
        }

        scope.launch {
            getUnits(type, text)
        }
    }

    /**
     * Builds the requested-for sheet on first use; the requester list is fetched before the sheet
     * is shown, so the first opening waits for that load.
     */
    private fun changeRequestedFor() {
        if (requestedForDialog == null) {
            requestedForDialog = BottomSheetDialog(this)
            requestedForDialog!!.behavior.state = BottomSheetBehavior.STATE_EXPANDED
            requestedForDialog!!.setContentView(R.layout.activity_filters)

            val cancelButton = requestedForDialog!!.findViewById<Button>(R.id.cancelButton)
            requestedForListView = requestedForDialog!!.findViewById<RecyclerView>(R.id.filterView)
            val selectButton = requestedForDialog!!.findViewById<Button>(R.id.selectButton)

            // Cancel resets the pick to the ticket's current requester, whose id must then be
            // non-null.
            cancelButton?.setOnClickListener {
                requestedForDialog!!.dismiss()
                selectedRequestedForList.clear()
                if (ticket.requestedFor != null) {
                    selectedRequestedForList.add(ticket.requestedFor!!.id!!)
                }
            }

            // The picked id is looked up in requestedForList, and an id no longer found there
            // changes nothing; otherwise a requester object is created if needed, and its id and
            // name are copied and shown.
            selectButton?.setOnClickListener {
                requestedForDialog!!.dismiss()
                if (selectedRequestedForList.size != 0) {
                    val requester = requestedForList.firstOrNull {it.id == selectedRequestedForList[0]}
                    if (requester == null) return@setOnClickListener

                    if (ticket.requestedFor == null) ticket.requestedFor = IHelpDeskRequester()

                    ticket.requestedFor!!.id = requester.id
                    ticket.requestedFor!!.name = requester.name

                    var view = findViewById<TextView>(R.id.requestedForLabel)
                    view.text = ticket.requestedFor!!.name
                }
            }

            val dividerItemDecoration = DividerItemDecoration(
                    this,
                    DividerItemDecoration.VERTICAL)
            requestedForListView!!.addItemDecoration(dividerItemDecoration)

            // Single choice: the tapped requester's id replaces index 0 or becomes the first
            // entry, and each requester must have an id.
            val onClickListener = View.OnClickListener { view ->
                val viewHolder = view.tag as HelpDeskFiltersRequestersAdapter.FiltersItemHolder
                val position = viewHolder.adapterPosition
                val requester = requestedForList.get(position)

                if (selectedRequestedForList.size != 0) {
                    selectedRequestedForList[0] = requester.id!!
                } else {
                    selectedRequestedForList.add(requester.id!!)
                }

                requestedForListView!!.adapter!!.notifyDataSetChanged()
            }

            val requestedForAdapter = HelpDeskFiltersRequestersAdapter(requestedForList, selectedRequestedForList, onClickListener)

            requestedForListView!!.adapter = requestedForAdapter
        }

        // Loads only while the list is empty, so later openings reuse the first result.
        scope.launch {
            if (requestedForList.size == 0) requestedForList.addAll(app.getHelpDeskRequestedForList())

            requestedForListView!!.adapter!!.notifyDataSetChanged()

            requestedForDialog!!.show()
        }

    }

    /**
     * Builds the ticket type sheet on first use; applying a type also recalculates the priority.
     */
    private fun changeTicketType() {
        if (ticketTypesDialog == null) {
            ticketTypesDialog = BottomSheetDialog(this@HelpDeskTicketActivity)
            ticketTypesDialog!!.behavior.state = STATE_EXPANDED
            ticketTypesDialog!!.setContentView(R.layout.activity_filters)

            val cancelBtn: Button? = ticketTypesDialog!!.findViewById(R.id.filterCancel)
            ticketTypesView = ticketTypesDialog!!.findViewById(R.id.filterView)
            val okBtn: Button? = ticketTypesDialog!!.findViewById(R.id.filterOK)

            // Cancel resets the pick to the ticket's current type code, or empties it when the
            // ticket has none.
            cancelBtn?.setOnClickListener {
                ticketTypesDialog!!.dismiss()
                selectedTicketTypes.clear()

                if (ticket.ticketType != null)
                    selectedTicketTypes.add(ticket.ticketType!!.code)
            }

            // The picked code is looked up in ticketTypes, and only a match updates the ticket:
            // the code and name are copied into the ticket's type, created if missing, and the
            // label is redrawn.
            okBtn?.setOnClickListener {
                ticketTypesDialog!!.dismiss()
                if (selectedTicketTypes.size != 0) {
                    for (tt in ticketTypes) {
                        if (tt.code == selectedTicketTypes[0]) {
                            if (ticket.ticketType == null) {
                                ticket.ticketType = IHelpDeskTicketType()
                            }
                            ticket.ticketType!!.code = tt.code
                            ticket.ticketType!!.name = tt.name

                            val ticketTypeLabel = findViewById<TextView>(R.id.ticketTypeLabel)
                            ticketTypeLabel.text = ticket.ticketType!!.name

                            // The new priority depends on the chosen ticket type and the current priority
                            var priority = "H"

                            // Example: with priority "L", "Payments for a container / Releases"
                            // gives "H" and "Documentation" gives "M"; a type in neither group
                            // gives "L".
                            if (ticket.priority != "H" &&
                                (ticket.ticketType!!.code == "Auction Access / Payment for a vehicle" ||
                                        ticket.ticketType!!.code == "Payments for a container / Releases")
                            )
                                priority = "H"
                            else if (ticket.priority != "M" &&
                                (ticket.ticketType!!.code == "Documentation" ||
                                        ticket.ticketType!!.code == "Container Loading / Ocean Transportation" ||
                                        ticket.ticketType!!.code == "Other CargoLoop Services" ||
                                        ticket.ticketType!!.code == "Trouble Vehicles" ||
                                        ticket.ticketType!!.code == "Trouble Containers")
                            )
                                priority = "M"
                            else
                                priority = "L"

                            ticket.priority = priority
                            // The priority selection is kept in step so the priority sheet opens
                            // on the value just derived.
                            if (selectedPriorities.size == 0)
                                selectedPriorities.add(priority)
                            else
                                selectedPriorities[0] = priority
                            setPriority()
                            break
                        }
                    }
                }
            }

            ticketTypesView!!.addItemDecoration(
                DividerItemDecoration(
                    this@HelpDeskTicketActivity,
                    DividerItemDecoration.VERTICAL
                )
            )
            // Single choice: the tapped type's code replaces index 0 or becomes the first entry,
            // then the rows redraw their checks.
            val itemClickEvent = View.OnClickListener { view ->
                val holder: HelpDeskFiltersTicketTypesAdapter.FiltersItemHolder =
                    view.tag as HelpDeskFiltersTicketTypesAdapter.FiltersItemHolder
                val ticketType: IHelpDeskTicketType = ticketTypes[holder.adapterPosition]
                if (selectedTicketTypes.size != 0)
                    selectedTicketTypes[0] = ticketType.code
                else
                    selectedTicketTypes.add(ticketType.code)
                ticketTypesView!!.adapter!!.notifyDataSetChanged()
            }
            ticketTypesView?.adapter =
                HelpDeskFiltersTicketTypesAdapter(ticketTypes, selectedTicketTypes, itemClickEvent)
        }

        scope.launch {
            if (ticketTypes.size == 0)
                ticketTypes.addAll(app.getHelpDeskTicketTypes())
            ticketTypesView!!.adapter!!.notifyDataSetChanged()
            ticketTypesDialog!!.show()
        }
    }

    /**
     * Fetches the priorities once, finds the one matching ticket.priority, and shows its name; "H"
     * is white on red, "M" white on yellow, and "L" or any other code black on white.
     */
    private fun setPriority() {
        scope.launch {
            if (priorities.size == 0)
                priorities.addAll(app.getHelpDeskPriorities())
            for (p in priorities) {
                if (p.code == ticket.priority) {
                    val btn = findViewById<Button>(R.id.priorityButton)
                    btn.text = p.name
                    when (ticket.priority) {
                        "H" -> {
                            btn.setTextColor(getColor(R.color.color_white))
                            btn.setBackgroundResource(R.drawable.btn_red)
                        }
                        "M" -> {
                            btn.setTextColor(getColor(R.color.color_white))
                            btn.setBackgroundResource(R.drawable.btn_yellow)
                        }
                        "L" -> {
                            btn.setTextColor(getColor(R.color.color_black))
                            btn.setBackgroundResource(R.drawable.btn_white)
                        }
                        else -> {
                            btn.setTextColor(getColor(R.color.color_black))
                            btn.setBackgroundResource(R.drawable.btn_white)
                        }
                    }
                    break
                }
            }
        }
    }

    /**
     * Builds the priority sheet on first use; it is opened only when initTicket seeded
     * selectedPriorities, which gives the index 0 that cancel, apply and row taps use.
     */
    private fun changePriority() {
        if (prioritiesDialog == null) {
            prioritiesDialog = BottomSheetDialog(this)
            prioritiesDialog!!.behavior.state = BottomSheetBehavior.STATE_EXPANDED
            prioritiesDialog!!.setContentView(R.layout.activity_filters)
            val cancelButton = prioritiesDialog!!.findViewById<Button>(R.id.filterCancel)
            prioritiesView = prioritiesDialog!!.findViewById(R.id.filterView)
            val saveButton = prioritiesDialog!!.findViewById<Button>(R.id.filterSave)

            cancelButton?.setOnClickListener {
                prioritiesDialog!!.dismiss()
                selectedPriorities[0] = ticket.priority
            }
            saveButton?.setOnClickListener {
                prioritiesDialog!!.dismiss()
                ticket.priority = selectedPriorities[0]
                setPriority()
            }
            prioritiesView!!.addItemDecoration(
                DividerItemDecoration(
                    this,
                    DividerItemDecoration.VERTICAL
                )
            )
            // A row tap replaces the single selected code, and only the apply button copies it to
            // ticket.priority.
            val adapter = HelpDeskFiltersPrioritiesAdapter(priorities, selectedPriorities) {
                val holder = it.tag as HelpDeskFiltersPrioritiesAdapter.FiltersItemHolder
                val priority = priorities[holder.adapterPosition]
                selectedPriorities[0] = priority.code
                prioritiesView!!.adapter!!.notifyDataSetChanged()
            }
            prioritiesView!!.adapter = adapter

        }
        prioritiesView!!.adapter!!.notifyDataSetChanged()
        prioritiesDialog!!.show()
    }

    /**
     * Fetches the ratings once, shows the matching rating's name in upper case, and picks the face
     * for "G", "N" or "B"; any other code hides the image, and an unmatched code changes nothing.
     */
    private fun setRating() {
        scope.launch {
            if (ratings.size == 0) {
                ratings.addAll(app.getHelpDeskRatings())
            }
            for (rating in ratings) {
                if (rating.code != ticket.rating )
                    continue
                val ratingLabel = findViewById<TextView>(R.id.ratingLabel)
                ratingLabel.text = rating.name.uppercase()
                val ratingImage = findViewById<ImageView>(R.id.ratingImage)
                when (ticket.rating) {
                    "G" -> {
                        ratingImage.visibility = View.VISIBLE
                        ratingImage.setImageResource(R.drawable.ic_good_face)
                    }
                    "N" -> {
                        ratingImage.visibility = View.VISIBLE
                        ratingImage.setImageResource(R.drawable.ic_neutral_face)
                    }
                    "B" -> {
                        ratingImage.visibility = View.VISIBLE
                        ratingImage.setImageResource(R.drawable.ic_bad_face)
                    }
                    else -> {
                        ratingImage.visibility = View.GONE
                    }
                }
                break
            }
        }
    }

    /**
     * Builds the rating sheet on first use; the ratings are loaded, if still empty, before the
     * sheet is shown.
     */
    private fun changeRating() {
        if (ratingsDialog == null) {
            ratingsDialog = BottomSheetDialog(this)
            ratingsDialog!!.behavior.state = BottomSheetBehavior.STATE_EXPANDED
            ratingsDialog!!.setContentView(R.layout.activity_filters)
            val cancelButton = ratingsDialog!!.findViewById<Button>(R.id.filterCancel)
            ratingsView = ratingsDialog!!.findViewById(R.id.filterView)
            val saveButton = ratingsDialog!!.findViewById<Button>(R.id.filterSave)
            cancelButton?.setOnClickListener {
                ratingsDialog!!.dismiss()
                // Restore the selection to the ticket's current rating
                selectedRatings.clear()
                if (ticket.rating != null)
                    selectedRatings.add(ticket.rating!!)
            }
            // Only a picked code that is still found in ratings is written to the ticket, and the
            // rating section is then redrawn.
            saveButton?.setOnClickListener {
                ratingsDialog!!.dismiss()
                if (selectedRatings.size != 0) {
                    val foundRating = ratings.firstOrNull { it.code == selectedRatings[0] }
                    if (foundRating != null) {
                        ticket.rating = foundRating.code
                        setRating()
                    }
                }
            }
            ratingsView!!.addItemDecoration(
                DividerItemDecoration(
                    this,
                    DividerItemDecoration.VERTICAL
                )
            )
            // Single choice: the tapped code replaces index 0 or becomes the first entry.
            val adapter = HelpDeskFiltersRatingsAdapter(ratings, selectedRatings) {
                val holder = it.tag as HelpDeskFiltersRatingsAdapter.FiltersItemHolder
                val rating = ratings[holder.adapterPosition]
                if (selectedRatings.size != 0)
                    selectedRatings[0] = rating.code
                else
                    selectedRatings.add(rating.code)
                ratingsView!!.adapter!!.notifyDataSetChanged()
            }
            ratingsView?.adapter = adapter

        }
        scope.launch {
            if (ratings.size == 0) {
                ratings.addAll(app.getHelpDeskRatings())
            }
            ratingsView!!.adapter!!.notifyDataSetChanged()
            ratingsDialog!!.show()
        }
    }

	// Orders ticket responsibilities by contact name
	private class ChangeResponsibilitiesComparator : kotlin.Comparator<IUser> {
		override fun compare(o1: IUser?, o2: IUser?): Int {
			// compareValues puts a null contactName before any non-null name.
			return compareValues(o1?.contactName, o2?.contactName)
		}
	}

    /**
     * Lets the user check several responsibilities; applying edits ticket.responsibilities in
     * place, so the adapter on the main screen, which holds the same list, shows the result after
     * its notify.
     */
    private fun changeResponsibilities() {
        if (ticket.responsibilities == null) {
            ticket.responsibilities = ArrayList()
        }

        if (responsibilitiesDialog == null) {
            responsibilitiesDialog = BottomSheetDialog(this)
            val dialog = responsibilitiesDialog!!

            dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED

            dialog.setContentView(R.layout.activity_filters)

            // The view found as applyButton closes the sheet and restores the checks from the
            // ticket, while the one found as cancelButton applies the checks to the ticket.
            val cancelButton: Button? = dialog.findViewById<Button>(R.id.applyButton)
            responsibilitiesView = dialog.findViewById<RecyclerView>(R.id.filterView)
            val closeButton: Button? = dialog.findViewById<Button>(R.id.cancelButton)

            cancelButton?.setOnClickListener {
                dialog.dismiss()
                selectedResponsibilities.clear()
                // Rebuilds the checks from the ticket's current users, each of which must have an
                // id.
                for (user in ticket.responsibilities!!) {
                    selectedResponsibilities.add(user.id!!)
                }
            }

            closeButton?.setOnClickListener {
                dialog.dismiss()

                // remove deselected responsibilities from ticket
                var i = 0
                // The index advances only when a user is kept, because removeAt shifts later users
                // down; for users 3, 5 and 8 with only 5 checked, 3 and 8 are removed and 5 stays.
                while (i < ticket.responsibilities!!.size) {
                    if (!selectedResponsibilities.contains(ticket.responsibilities!![i].id)) {
                        ticket.responsibilities!!.removeAt(i)
                    } else {
                        i += 1
                    }
                }

                // add selected remaining responsibilities not already on ticket
                loop@ for (selectedUserId in selectedResponsibilities) {
                    // A checked id already on the ticket is skipped; any other id is copied from
                    // the lookup list as a new user with only id and contact name, and an id
                    // missing from that list is dropped.
                    for (ticketUser in ticket.responsibilities!!) {
                        if (ticketUser.id == selectedUserId) {
                            continue@loop
                        }
                    }
                    val ticketUser = responsibilities.find { it.id == selectedUserId }
                    if (ticketUser != null) {
                        ticket.responsibilities!!.add(IUser().also {
                            it.id = ticketUser.id
                            it.contactName = ticketUser.contactName
                        })
                    }
                }

                // Updates the count, then sorts by contact name before redrawing the main list.
                findViewById<TextView>(R.id.responsibilityCountLabel).text = "(${ticket.responsibilities!!.size})"
                if (ticket.responsibilities!!.size > 1)
                    ticket.responsibilities!!.sortWith(ChangeResponsibilitiesComparator())
                findViewById<RecyclerView>(R.id.responsibilityView).adapter!!.notifyDataSetChanged()
            }

            val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
            responsibilitiesView!!.addItemDecoration(dividerItemDecoration)

            // Rows with a null or negative id cannot be toggled; the others flip between checked
            // and unchecked, so several can be selected at once.
            val adapter = UsersAdapter(responsibilities, selectedResponsibilities, View.OnClickListener { v ->
                val viewHolder = v.tag as UsersAdapter.FiltersItemHolder
                val item = responsibilities[viewHolder.adapterPosition]
                if (item.id != null && item.id!! >= 0) {
                    if (selectedResponsibilities.contains(item.id))
                        selectedResponsibilities.remove(item.id)
                    else
                        selectedResponsibilities.add(item.id!!)
                    responsibilitiesView!!.adapter!!.notifyDataSetChanged()
                }
            })
            responsibilitiesView!!.adapter = adapter
        }

        // Fetches the candidates only while the list is empty; a null result or a null list leaves
        // it empty and the sheet opens with no rows.
        scope.launch {
            if (responsibilities.size == 0) {
                val actionResult = ITicketView.getResponsibilities(app.cookie)
                if (actionResult?.responsibilities != null) {
                    responsibilities.addAll(actionResult.responsibilities!!)
                }
            }

            responsibilitiesView!!.adapter!!.notifyDataSetChanged()
            responsibilitiesDialog!!.show()
        }
    }

    /**
     * Shows the follower count and, when allowEdit is true, sets the follow button and the
     * not-following label from whether the current user is among the followers; with allowEdit
     * false both are left as they were.
     */
    private fun setFollowers(allowEdit: Boolean) {
        if (ticket.followers == null)
            ticket.followers = ArrayList()

        findViewById<TextView>(R.id.followerCountLabel).text = "(${ticket.followers!!.size})"
        if (allowEdit) {
            for (user in ticket.followers!!) {
                if (user.id == app.user!!.id) {
                    findViewById<TextView>(R.id.notFollowingLabel).visibility = View.GONE
                    findViewById<Button>(R.id.followerButton).text = "Unfollow"
                    return
                }
            }
            findViewById<TextView>(R.id.notFollowingLabel).visibility = View.VISIBLE
            findViewById<Button>(R.id.followerButton).text = "Follow"
        }
    }

	// Orders followers by role, then by contact name
	private class ChangeFollowersComparator : kotlin.Comparator<IUser> {
		override fun compare(o1: IUser?, o2: IUser?): Int {
			// Users are ordered by role first and by contact name within the same role, and
			// compareValues puts null values first.
			return when {
				o1?.role != o2?.role -> compareValues(o1?.role, o2?.role)
				else -> compareValues(o1?.contactName, o2?.contactName)
			}
		}
	}

    /**
     * Toggles the current user: an existing follower entry is removed, and otherwise a new entry
     * with the user's id, name and role is added; then the list is sorted and redrawn.
     */
    private fun changeFollowers() {
        if (ticket.followers == null)
            ticket.followers = ArrayList()

        var found = false
        var iter = ticket.followers!!.iterator()
        while (iter.hasNext()) {
            val user = iter.next()
            if (user.id == app.user!!.id) {
                // The loop breaks right after removing, so the iterator is not advanced again
                // after the list changes.
                ticket.followers!!.remove(user)
                found = true
                break
            }
        }

        if (!found) {
            val user = IUser()
            user.id = app.user!!.id
            user.contactName = app.user!!.contactName
	        user.role = app.user!!.role
            ticket.followers!!.add(user)
        }

	    if (ticket.followers!!.size > 1)
		    ticket.followers!!.sortWith(ChangeFollowersComparator())

        val followerView = findViewById<RecyclerView>(R.id.followerView)
        followerView.adapter!!.notifyDataSetChanged()
        // Passes true so the button text and label always follow the new state, whatever allowEdit
        // was when the screen was built.
        setFollowers(true)
    }

    /**
     * Called when an InfoDialog is acted on; only the four known tags finish the activity, so the
     * untagged validation messages from saveTicket keep it open.
     */
    override fun onInfoDialogAction(dialog: DialogFragment) {
	    when (dialog.tag) {
		    TAG_NAVIGATE_BACK, TAG_TICKET_CREATED, TAG_TICKET_SAVED,  TAG_TICKET_ERROR -> {
			    // A created or saved ticket finishes with RESULT_OK, and going back or an error with RESULT_CANCELED.
			    // Any other tag leaves the activity open.
			    setResult(if (dialog.tag == TAG_TICKET_CREATED || dialog.tag == TAG_TICKET_SAVED) Activity.RESULT_OK else Activity.RESULT_CANCELED)
			    finish()
		    }
		    else -> return
	    }
    }

    /**
     * A null message shows the message_not_accessible string resource instead; the tag is what
     * onInfoDialogAction later reads.
     */
    private fun showNotAccessible(message: String? = null, tag: String? = null) {
        InfoDialog(message, if (message==null) R.string.message_not_accessible else null).show(supportFragmentManager, tag)
    }

    /**
     * Clears the stored user before navigating, so the next screens see no signed-in user.
     */
    private fun navigateNotLogged() {
        app.user = null
        app.navigateToRoot(this)
    }

    /**
     * Clears the field's focus and, when the input method service is available, hides the keyboard
     * for that field's window.
     */
    private fun hideKeyboard(view: View) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        view.clearFocus()
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }
    /**
     * When a touch is released outside the focused text field's visible area, the keyboard is
     * hidden; the event is still passed on so normal handling continues.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            val v = currentFocus
            if (v is EditText) {
                val outRect = Rect()
                v.getGlobalVisibleRect(outRect)
                if (!outRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    hideKeyboard(v)
                }
            }
        }
        return super.dispatchTouchEvent(event)
    }

    /**
     * Shows the search results; it holds the activity's own connections and selectedConnections
     * lists, so the activity changes them in place and calls notify.
     */
    private class ConnectionsAdapter(private val items: ArrayList<IHelpDeskConnection>, private val selectedItems: ArrayList<IHelpDeskConnection>, private val itemClickListener: View.OnClickListener) : RecyclerView.Adapter<HelpDeskTicketActivity.ConnectionsAdapter.FiltersItemHolder>() {

        // holds the view for each item
        inner class FiltersItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val col1Label: TextView
            val col2Label: TextView
            val col3Label: TextView
            val col4Label: TextView
            val col5Label: TextView
            val clickLabel: TextView
            val checkView: ImageView

            init {
                col1Label = itemView.findViewById(R.id.col1Label)
                col2Label = itemView.findViewById(R.id.col2Label)
                col3Label = itemView.findViewById(R.id.col3Label)
                col4Label = itemView.findViewById(R.id.col4Label)
                col5Label = itemView.findViewById(R.id.col5Label)
                clickLabel = itemView.findViewById(R.id.clickLabel)
                checkView = itemView.findViewById(R.id.checkView)
                // The holder is stored as the row's tag so the shared click listener can get back
                // its adapter position.
                itemView.tag = this
                itemView.setOnClickListener(itemClickListener)
            }
        }

        // creates a view holder to represent an item to the recycler
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HelpDeskTicketActivity.ConnectionsAdapter.FiltersItemHolder {
            // inflate a layout from our xml
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.activity_helpdesk_connections_item, parent, false)
            return FiltersItemHolder(itemView)
        }

        // set the data in items
        override fun onBindViewHolder(holder: HelpDeskTicketActivity.ConnectionsAdapter.FiltersItemHolder, position: Int) {
            val item = items.get(position)
            // Each type fills a different set of columns, for example "C" prefixes col5 with
            // "Arrival: ", and "B" shows col4 in the third label and hides the last two; an
            // unknown type hides all five.
            when (item.objectType) {
                "C" -> {
                    holder.col1Label.text = "Booking#: " + item.col1
                    holder.col2Label.text = "Container#: " + item.col2
                    holder.col3Label.text = item.col3
                    holder.col4Label.text = item.col4
                    holder.col5Label.text = "Arrival: " + item.col5
                    holder.col1Label.setVisibility(View.VISIBLE)
                    holder.col2Label.setVisibility(View.VISIBLE)
                    holder.col3Label.setVisibility(View.VISIBLE)
                    holder.col4Label.setVisibility(View.VISIBLE)
                    holder.col5Label.setVisibility(View.VISIBLE)
                }
                "B" -> {
                    holder.col1Label.text = item.col1
                    holder.col2Label.text = "Tracking#: " + item.col2
                    holder.col3Label.text = item.col4
                    holder.col1Label.setVisibility(View.VISIBLE)
                    holder.col2Label.setVisibility(View.VISIBLE)
                    holder.col3Label.setVisibility(View.VISIBLE)
                    holder.col4Label.setVisibility(View.GONE)
                    holder.col5Label.setVisibility(View.GONE)
                }
                "V" -> {
                    holder.col1Label.text = item.col1
                    holder.col2Label.text = "Lot#: " + item.col2
                    holder.col3Label.text = "VIN#: " + item.col3
                    holder.col4Label.text = item.col4
                    holder.col5Label.text = item.col5
                    holder.col1Label.setVisibility(View.VISIBLE)
                    holder.col2Label.setVisibility(View.VISIBLE)
                    holder.col3Label.setVisibility(View.VISIBLE)
                    holder.col4Label.setVisibility(View.VISIBLE)
                    holder.col5Label.setVisibility(View.VISIBLE)
                }
                else -> {
                    holder.col1Label.setVisibility(View.GONE)
                    holder.col2Label.setVisibility(View.GONE)
                    holder.col3Label.setVisibility(View.GONE)
                    holder.col4Label.setVisibility(View.GONE)
                    holder.col5Label.setVisibility(View.GONE)
                }
            }
            // With no selection every row shows the click hint; once one exists the hint is hidden
            // on every row and only the matching row shows the check.
            if (selectedItems.size != 0) {
                var bChecked = false
                for (c in selectedItems) {
                    if ((c.objectType == item.objectType) && (c.id == item.id)) {
                        bChecked = true
                        break
                    }
                }
                if (bChecked) {
                    holder.clickLabel.setVisibility(View.INVISIBLE)
                    holder.checkView.setVisibility(View.VISIBLE)
                }
                else {
                    holder.clickLabel.setVisibility(View.INVISIBLE)
                    holder.checkView.setVisibility(View.GONE)
                }
            }
            else {
                holder.clickLabel.setVisibility(View.VISIBLE)
                holder.checkView.setVisibility(View.GONE)
            }
        }

        // return the total amount of items
        override fun getItemCount(): Int {
            return items.size
        }

    }

    /**
     * Used both for the read-only responsibility and follower lists, where no selection or
     * listener is given, and for the selectable list in the responsibilities sheet.
     */
    private class UsersAdapter(private val items: ArrayList<IUser>, private val selectedItems: ArrayList<Int>? = null, private var itemClickListener: View.OnClickListener? = null) : RecyclerView.Adapter<HelpDeskTicketActivity.UsersAdapter.FiltersItemHolder>() {

        // holds the view for each item
        inner class FiltersItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val nameLabel: TextView
            val checkView: ImageView

            init {
                nameLabel = itemView.findViewById(R.id.nameLabel)
                checkView = itemView.findViewById(R.id.checkView)
                itemView.tag = this
                // Without a listener the rows are not clickable, which keeps the lists on the main
                // screen read-only.
                if (itemClickListener != null)
                    itemView.setOnClickListener(itemClickListener)
            }
        }

        // creates a view holder to represent an item to the recycler
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HelpDeskTicketActivity.UsersAdapter.FiltersItemHolder {
            // inflate a layout from our xml
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.activity_filters_item, parent, false)
            return FiltersItemHolder(itemView)
        }

        // set the data in items
        override fun onBindViewHolder(holder: HelpDeskTicketActivity.UsersAdapter.FiltersItemHolder, position: Int) {
            val item = items.get(position)
            // The typeface and gravity are reset first because recycled rows may still carry the
            // bold or centered style from another item.
            holder.nameLabel.setTypeface(Typeface.DEFAULT)
            holder.nameLabel.gravity = Gravity.LEFT
            // A user without a role shows only the name and must have a non-null id; negative ids
            // are drawn bold, and -2 is also centered.
            if (item.role.isNullOrBlank()) {
                holder.nameLabel.text = item.contactName
                if (item.id!! < 0) {
                    holder.nameLabel.typeface = Typeface.DEFAULT_BOLD
                    if (item.id!! == -2)
                        holder.nameLabel.gravity = Gravity.CENTER
                }
            }
            else {
                holder.nameLabel.text = item.contactName + " (" + item.role + ")"
            }
            // Checks are drawn only when a selection list was given, so the read-only lists leave
            // the check view untouched.
            if (selectedItems != null) {
                if (selectedItems.contains(item.id))
                    holder.checkView.setVisibility(View.VISIBLE)
                else
                    holder.checkView.setVisibility(View.INVISIBLE)
            }
        }

        // return the total amount of items
        override fun getItemCount(): Int {
            return items.size
        }

    }
}
