package com.sollerel.cargoloopandroid

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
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

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.divider.MaterialDivider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

/**
 * Screen for one help desk ticket. It is opened with either a TicketID extra, or a UnitID extra
 * plus UnitType, UnitCol1 and UnitCol2.
 */
class HelpDeskTicketActivity : AppCompatActivity(), InfoDialog.InfoDialogListener {
    companion object {
        private const val TAG_NAVIGATE_BACK = "1"
        private const val TAG_TICKET_CREATED = "2"
        private const val TAG_TICKET_ERROR = "4"
        private const val TAG_TICKET_SAVED = "3"
    }

    private var connection: IHelpDeskConnection? = null
    private lateinit var ticket: ITicketView
    private var statuses = ArrayList<IHelpDeskStatus>()
    private var selectedStatuses = ArrayList<String>()
    private var requestedForList = ArrayList<IHelpDeskRequester>()
    private var selectedRequestedForList = ArrayList<Int>()
    private var ticketTypes = ArrayList<IHelpDeskTicketType>()
    private var selectedTicketTypes = ArrayList<String>()
    private var priorities = ArrayList<IHelpDeskPriority>()
    private var selectedPriorities = ArrayList<String>()
    private var ratings = ArrayList<IHelpDeskRating>()
    private var selectedRatings = ArrayList<String>()
    private var responsibilities = ArrayList<IUser>()
    private var selectedResponsibilities = ArrayList<Int>()
    var connections = ArrayList<IHelpDeskConnection>()
    private var selectedConnections = ArrayList<IHelpDeskConnection>()
    private var ticketID: Int? = null
    lateinit var app: CargoLoop
    private lateinit var prioritiesView: RecyclerView
    private lateinit var statusesView: RecyclerView
    private lateinit var requestedForListView: RecyclerView
    var connectionsView: RecyclerView? = null
    private lateinit var ticketTypesView: RecyclerView
    private lateinit var ratingsView: RecyclerView
    private lateinit var responsibilitiesView: RecyclerView
    /**
     * MainScope dispatches on the main thread, so coroutines launched here can update views
     * directly.
     */
    private val scope: CoroutineScope = MainScope()
    private lateinit var prioritiesDialog: BottomSheetDialog
    private lateinit var statusesDialog: BottomSheetDialog
    private lateinit var requestedForDialog: BottomSheetDialog
    private lateinit var ticketTypesDialog: BottomSheetDialog
    private lateinit var ratingsDialog: BottomSheetDialog
    private lateinit var responsibilitiesDialog: BottomSheetDialog
    private lateinit var connectionsDialog: BottomSheetDialog
    private lateinit var connectionsSearchText: EditText
    private lateinit var connectionsTypeSpinner: Spinner

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_helpdesk_ticket)
        // Keeps the soft keyboard hidden when the window takes focus, even though the layout holds
        // text fields.
        this@HelpDeskTicketActivity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        this.app = applicationContext as CargoLoop

        // TicketID wins over UnitID; when both are present, connection stays null and the unit
        // extras are ignored.
        if (this.intent.hasExtra("TicketID")) this.ticketID = this.intent.getIntExtra("TicketID", 0)
        else if (this.intent.hasExtra("UnitID")) {
            this.connection = IHelpDeskConnection()
            this.connection!!.id = this.intent.getIntExtra("UnitID", 0)
            // Once UnitID is present, the three string extras are required; a missing one throws
            // NullPointerException here.
            this.connection!!.objectType = this.intent.getStringExtra("UnitType")!!
            this.connection!!.col1 = this.intent.getStringExtra("UnitCol1")!!
            this.connection!!.col2 = this.intent.getStringExtra("UnitCol2")!!
        }

        val backButton = this.findViewById<Button>(R.id.backButton)
        backButton.setOnClickListener {
            this.finish()
        }

        val connectedToUnitView = this.findViewById<LinearLayout>(R.id.connectedToUnitView)
        connectedToUnitView.setOnClickListener {
            var i: Intent? = null

            // The ticket must be assigned before this click, or reading the lateinit property
            // throws.
            if (this.ticket.connectedObject != null)
                // Type codes map to screens: "V" to vehicle, "B" to box, "C" to shipment; each
                // passes the connected id under its own extra key.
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

            // With no connected object or an unknown type code, i stays null and the click does
            // nothing.
            if (i != null) this.startActivity(i)
        }

        this.findViewById<Button>(R.id.statusButton).visibility = View.GONE
        this.findViewById<EditText>(R.id.subjectText).visibility = View.GONE

        // Requires a non-null user_2; non-employees never see the requested-for and priority rows.
        if (!this.app.user_2!!.isEmployee) {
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

        // Runs last, after the extras are read and the fixed visibility above has been applied.
        this.initTicket()
    }

}
