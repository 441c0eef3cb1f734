package com.sollerel.cargoloopandroid

import adapters.HelpDeskFiltersTicketTypesAdapter
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import classlib.IHelpDeskPriority
import classlib.IHelpDeskTicketType
import classlib.ITicketView
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class HelpDeskTicketActivity : AppCompatActivity(), InfoDialog.InfoDialogListener {
    lateinit var app: CargoLoop
    private lateinit var ticket: ITicketView
    private var ticketTypesDialog: BottomSheetDialog? = null
    private var ticketTypesView: RecyclerView? = null
    private val scope = MainScope()
    private var ticketTypes = ArrayList<IHelpDeskTicketType>()
    private var selectedTicketTypes = ArrayList<String>()

    private var priorities = ArrayList<IHelpDeskPriority>()
    private var selectedPriorities = ArrayList<String>()

    /**
     * Builds the bottom sheet once and reuses it. Listeners and the adapter are bound only on the
     * first call, and later calls just refresh and show it.
     */
    private fun changeTicketType() {
        if (ticketTypesDialog == null) {
            ticketTypesDialog = BottomSheetDialog(this@HelpDeskTicketActivity)
            ticketTypesDialog!!.behavior.state = STATE_EXPANDED
            ticketTypesDialog!!.setContentView(R.layout.activity_filters)

            val cancelBtn: Button? = ticketTypesDialog!!.findViewById(R.id.filterCancel)
            ticketTypesView = ticketTypesDialog!!.findViewById(R.id.filterView)
            val okBtn: Button? = ticketTypesDialog!!.findViewById(R.id.filterOK)

            // Cancel throws away the pending pick and resets the selection to the ticket's current
            // type code, or leaves it empty if the ticket has no type.
            cancelBtn?.setOnClickListener {
                ticketTypesDialog!!.dismiss()
                selectedTicketTypes.clear()

                if (ticket.ticketType != null)
                    selectedTicketTypes.add(ticket.ticketType!!.code)
            }

            // Only the first selected code is applied. A code not found in ticketTypes leaves the
            // ticket and labels unchanged.
            okBtn?.setOnClickListener {
                ticketTypesDialog!!.dismiss()
                if (selectedTicketTypes.size != 0) {
                    for (tt in ticketTypes) {
                        if (tt.code == selectedTicketTypes[0]) {
                            if (ticket.ticketType == null) {
                                // A ticket may not have a type yet, so one is created before its
                                // fields are copied in.
                                ticket.ticketType = IHelpDeskTicketType()
                            }
                            ticket.ticketType!!.code = tt.code
                            ticket.ticketType!!.name = tt.name

                            val ticketTypeLabel = findViewById<TextView>(R.id.ticketTypeLabel)
                            ticketTypeLabel.text = ticket.ticketType!!.name

                            // The new priority depends on the chosen ticket type and the current priority
                            var priority = "H"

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
                            // selectedPriorities holds at most one entry, so the slot is replaced
                            // rather than appended to.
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
            // The row holder is kept in the view tag. Its adapter position indexes ticketTypes,
            // the same list the adapter was built from.
            val itemClickEvent = View.OnClickListener { view ->
                val tt: HelpDeskFiltersTicketTypesAdapter.FiltersItemHolder =
                    view.tag as HelpDeskFiltersTicketTypesAdapter.FiltersItemHolder
                val ticketType: IHelpDeskTicketType = ticketTypes[tt.adapterPosition]
                // Single selection: a new pick overwrites slot 0.
                if (selectedTicketTypes.size != 0)
                    selectedTicketTypes[0] = ticketType.code
                else
                    selectedTicketTypes.add(ticketType.code)
                // A full refresh also redraws the previously highlighted row.
                ticketTypesView!!.adapter!!.notifyDataSetChanged()
            }
            ticketTypesView?.adapter =
                HelpDeskFiltersTicketTypesAdapter(ticketTypes, selectedTicketTypes, itemClickEvent)
        }

        // Ticket types are fetched only while the cached list is empty. MainScope keeps the view
        // updates on the main thread, and the adapter is refreshed after loading but before the
        // sheet is shown.
        scope.launch {
            if (ticketTypes.size == 0)
                ticketTypes.addAll(app.getHelpDeskTicketTypes())
            ticketTypesView!!.adapter!!.notifyDataSetChanged()
            ticketTypesDialog!!.show()
        }
    }

    /**
     * Priorities are fetched only while the cache is empty. If no priority matches
     * ticket.priority, the button is left as it was.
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

}
