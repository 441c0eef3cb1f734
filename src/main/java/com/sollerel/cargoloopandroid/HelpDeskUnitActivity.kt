/*
 * Lists the help-desk tickets of one unit named by intent extras and opens a ticket's messenger or
 * a new-ticket screen. onCreate reads the extras, binds the adapter to the shared tickets list and
 * then calls getTickets. getTickets loads on the main scope and refreshes that list in place. Both
 * child screens use one result launcher, and an OK result reloads the tickets.
 */
package com.sollerel.cargoloopandroid

import adapters.UnitTicketsAdapter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import classlib.ITicketView

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class HelpDeskUnitActivity : AppCompatActivity() {
    private lateinit var app: CargoLoop
    private val scope = MainScope()
    private var unitID: Int? = null
    private var unitType: String? = null
    private var unitCol1: String? = null
    private var unitCol2: String? = null
    private var ticketID: Int? = null
    /**
     * The adapter holds this same list, so it is cleared and refilled but never replaced, which
     * keeps the view in step with the data.
     */
    private var tickets = arrayListOf<ITicketView>()

    /**
     * Registered as a field initializer, so it is in place before the activity starts, as result
     * launchers must be.
     */
    private val messengerResult: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if(result.resultCode == Activity.RESULT_OK) {
                // Tickets are reloaded only when the messenger or the ticket screen returns RESULT_OK.
                getTickets()
            }
        }

    /**
     * The row's holder is stored in the view tag, and its adapter position picks the clicked
     * ticket out of tickets.
     */
    private val ticketsViewItemClickListener = View.OnClickListener { v ->
        tickets[(v.tag as UnitTicketsAdapter.UnitTicketsItemHolder).adapterPosition].id.let {
            this.ticketID = it
            val intent = Intent(this, HelpDeskMessengerActivity::class.java)
            intent.putExtra("TicketID", ticketID)
            messengerResult.launch(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_helpdesk_unit)
        app = applicationContext as CargoLoop
        // A missing UnitID falls back to 0, but UnitType must be supplied because getTickets
        // asserts it is non-null.
        unitID = intent.getIntExtra("UnitID", 0)
        unitType = intent.getStringExtra("UnitType")
        unitCol1 = intent.getStringExtra("UnitCol1")
        unitCol2 = intent.getStringExtra("UnitCol2")

        findViewById<Button>(R.id.backButton).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.newButton).setOnClickListener {
            val intent = Intent(this, HelpDeskTicketActivity::class.java)
            intent.putExtra("UnitID", unitID)
            intent.putExtra("UnitType", unitType)
            intent.putExtra("UnitCol1", unitCol1)
            intent.putExtra("UnitCol2", unitCol2)
            messengerResult.launch(intent)
        }

        findViewById<RecyclerView>(R.id.ticketsView).addItemDecoration(
            DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        )

        findViewById<RecyclerView>(R.id.ticketsView).adapter =
            UnitTicketsAdapter(tickets, ticketsViewItemClickListener)

        getTickets()
    }

    private fun getTickets() {
        scope.launch {
            ITicketView.getViewByUnit(unitID!!, unitType!!, app.cookie).let { result ->
                if(result?.logged == true) {
                    tickets.clear()
                    result?.tickets?.let { tickets.addAll(it) }
                    findViewById<RecyclerView>(R.id.ticketsView).adapter!!.notifyDataSetChanged()
                } else {
                    // Not logged in any more: drop the session user and leave
                    app.user = null
                    finish()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope stops a pending load from touching the views after the activity is
        // destroyed.
        scope.cancel()
    }
}
