package com.sollerel.cargoloopandroid

import adapters.HelpDeskFiltersRequestersAdapter
import android.content.res.Resources
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import classlib.IHelpDeskConnection
import classlib.IHelpDeskRequester
import classlib.ITicketView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Screen for one help desk ticket. The connected-to and requested-for pickers are bottom sheets
 * built on first use and reused on later openings.
 */
class HelpDeskTicketActivity : AppCompatActivity(), InfoDialog.InfoDialogListener {
    lateinit var app: CargoLoop
    private lateinit var ticket: ITicketView
    /**
     * Work launched here runs on the main thread, so the coroutines below can touch views
     * directly.
     */
    private val scope = MainScope()
    private var connectionsDialog: BottomSheetDialog? = null
    private var requestedForDialog: BottomSheetDialog? = null
    private var connectionsView: RecyclerView? = null
    private var requestedForListView: RecyclerView? = null
    private var requestedForList = ArrayList<IHelpDeskRequester>()
    var connections = ArrayList<IHelpDeskConnection>()
    private val selectedRequestedForList = arrayListOf<Int>()
    private lateinit var connectionsTypeSpinner: Spinner
    private lateinit var connectionsSearchText: EditText
    private val selectedConnections = arrayListOf<IHelpDeskConnection>()
    private var connection: IHelpDeskConnection? = null

    /**
     * Builds the connections sheet only once. Every opening then resets the type, search text,
     * results and selection, so nothing from a previous opening shows.
     */
    private fun changeConnectedTo() {
        if (connectionsDialog == null) {
            connectionsDialog = BottomSheetDialog(this)
            connectionsDialog!!.behavior.state = BottomSheetBehavior.STATE_EXPANDED
            connectionsDialog!!.setContentView(R.layout.activity_helpdesk_connections)
            val bottomSheet = connectionsDialog!!.findViewById<View>(R.id.design_bottom_sheet)
            // Makes the sheet the full screen height minus 100 px. For example, a 1920 px tall
            // display gives a 1820 px sheet.
            bottomSheet?.getLayoutParams()?.height = Resources.getSystem().getDisplayMetrics().heightPixels-100


            val cancelButton = connectionsDialog!!.findViewById<Button>(R.id.cancelButton)
            val selectButton = connectionsDialog!!.findViewById<Button>(R.id.selectButton)

            connectionsTypeSpinner = connectionsDialog!!.findViewById(R.id.typeSpinner)!!
            connectionsSearchText = connectionsDialog!!.findViewById(R.id.searchText)!!
            connectionsView = connectionsDialog!!.findViewById(R.id.connectionsView)

            cancelButton?.setOnClickListener {
                // Cancel drops the pending choice and leaves ticket.connectedObject as it was.
                connectionsDialog!!.dismiss()
                selectedConnections.clear()
            }

            selectButton?.setOnClickListener {
                connectionsDialog!!.dismiss()
                // At most one connection is ever selected. An empty selection clears the ticket's
                // connected object.
                if (selectedConnections.size != 0) {
                    ticket.connectedObject = selectedConnections[0]
                } else {
                    ticket.connectedObject = null
                }
                setConnectedTo()
            }

            // spinner
            val mSpinnerItems = arrayOf("Vehicle", "Box", "Container")
            val mDustbinAdapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mSpinnerItems)
            mDustbinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            connectionsTypeSpinner.adapter = mDustbinAdapter

            connectionsSearchText.setOnEditorActionListener{ v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard(connectionsSearchText)
                    // A blank search sends no query, but the search action is still consumed.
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

            val onClickListener = View.OnClickListener { view ->
                val viewHolder = view.tag as ConnectionsAdapter.FiltersItemHolder
                // The adapter position indexes into connections, so that list must be the one the
                // adapter shows.
                val connectionId = viewHolder.adapterPosition
                val newConnection = connections.get(connectionId)

                // Tapping the selected row deselects it, and tapping any other row replaces the
                // selection. A copy is stored, so clearing connections on the next opening keeps
                // the chosen fields.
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

        connectionsTypeSpinner.setSelection(0)
        connectionsSearchText.getText().clear()
        connections.clear()
        selectedConnections.clear()

        connectionsView!!.adapter!!.notifyDataSetChanged()

        connectionsDialog!!.show()
    }

    private fun getUnits(index: Int, text: String) {
        // Spinner positions 0, 1 and 2 map to "V", "B" and "C". Any other position falls back to
        // "V".
        val type = when(index) {
            0 -> "V"
            1 -> "B"
            2 -> "C"
            else -> "V"
        }

        scope.launch {
            getUnitsBody(type, text, this@HelpDeskTicketActivity)
        }
    }

    private fun changeRequestedFor() {
        if (requestedForDialog == null) {
            requestedForDialog = BottomSheetDialog(this)
            requestedForDialog!!.behavior.state = BottomSheetBehavior.STATE_EXPANDED
            requestedForDialog!!.setContentView(R.layout.activity_filters)

            val cancelButton = requestedForDialog!!.findViewById<Button>(R.id.cancelButton)
            requestedForListView = requestedForDialog!!.findViewById<RecyclerView>(R.id.filterView)
            val selectButton = requestedForDialog!!.findViewById<Button>(R.id.selectButton)

            cancelButton?.setOnClickListener {
                requestedForDialog!!.dismiss()
                // Cancel resets the pending choice to the ticket's current requester, so the next
                // opening highlights it.
                selectedRequestedForList.clear()
                if (ticket.requestedFor != null) {
                    selectedRequestedForList.add(ticket.requestedFor!!.id)
                }
            }

            selectButton?.setOnClickListener {
                requestedForDialog!!.dismiss()
                if (selectedRequestedForList.size != 0) {
                    val requester = requestedForList.firstOrNull {it.id == selectedRequestedForList[0]}
                    // If the chosen id is not in the loaded list, the ticket is left unchanged.
                    if (requester == null) return@setOnClickListener

                    // The existing requester object is updated in place. One is created only when
                    // the ticket has none.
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

            val onClickListener = View.OnClickListener { view ->
                val viewHolder = view.tag as HelpDeskFiltersRequestersAdapter.FiltersItemHolder
                val requestedForId = viewHolder.adapterPosition
                val requester = requestedForList.get(requestedForId)

                if (selectedRequestedForList.size != 0) {
                    // Single selection: the one slot is overwritten rather than a second id being
                    // added.
                    selectedRequestedForList[0] = requester.id
                } else {
                    selectedRequestedForList.add(requester.id)
                }

                requestedForListView!!.adapter!!.notifyDataSetChanged()
            }

            val requestedForAdapter = HelpDeskFiltersRequestersAdapter(requestedForList, selectedRequestedForList, onClickListener)

            requestedForListView!!.adapter = requestedForAdapter
        }

        scope.launch {
            // Requesters are fetched only while the cached list is empty. An empty result is
            // fetched again on the next opening.
            if (requestedForList.size == 0) requestedForList.addAll(app.getHelpDeskRequestedForList())

            requestedForListView!!.adapter!!.notifyDataSetChanged()

            requestedForDialog!!.show()
        }

    }
}
