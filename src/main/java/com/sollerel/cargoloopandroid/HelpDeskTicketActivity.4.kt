package com.sollerel.cargoloopandroid

import adapters.HelpDeskFiltersStatusesAdapter
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import classlib.IHelpDeskStatus
import classlib.ITicketView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.ArrayList

/**
 * Ticket screen; the status is picked in a bottom sheet that reuses the filters layout.
 */
class HelpDeskTicketActivity : AppCompatActivity(), InfoDialog.InfoDialogListener {
    private var statusesDialog: BottomSheetDialog? = null
    private var statusesView: RecyclerView? = null
    private lateinit var ticket: ITicketView
    private var statuses: ArrayList<IHelpDeskStatus> = arrayListOf()
    /**
     * Only index 0 is used, as a single selected code. It must hold one element before the dialog
     * is used, or index 0 throws.
     */
    private var selectedStatuses = arrayListOf<String>()

    private fun changeStatus() {
        // Built once and reused; later calls only refresh the list and show it.
        if (statusesDialog == null) {
            statusesDialog = BottomSheetDialog(this)
            statusesDialog!!.behavior.state = BottomSheetBehavior.STATE_EXPANDED
            statusesDialog!!.setContentView(R.layout.activity_filters)

            val filtersApplyButton = statusesDialog!!.findViewById<Button>(R.id.filterApplyButton)
            val filtersClearButton = statusesDialog!!.findViewById<Button>(R.id.filtersClearButton)
            statusesView = statusesDialog!!.findViewById(R.id.filterView)

            filtersApplyButton?.setOnClickListener {
                statusesDialog!!.dismiss()

                selectedStatuses[0] = ticket.status
            }

            filtersClearButton?.setOnClickListener {
                statusesDialog!!.dismiss()

                // setStatus runs after the assignment so the screen shows the restored value.
                ticket.status = selectedStatuses[0]
                setStatus()
            }

            val divider = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
            statusesView!!.addItemDecoration(divider)

            val listener = View.OnClickListener {
                // Relies on the adapter tagging each row view with its FiltersItemHolder.
                val vh = it.tag as HelpDeskFiltersStatusesAdapter.FiltersItemHolder
                val obj = statuses[vh.adapterPosition]

                selectedStatuses[0] = obj.code
                // Redraw every row so the rows reflect the new pick.
                statusesView!!.adapter!!.notifyDataSetChanged()
            }

            val adapter = HelpDeskFiltersStatusesAdapter(statuses, selectedStatuses, listener)
            statusesView!!.adapter = adapter
        }

        // Refresh on every open, so the list matches the current statuses and pick.
        statusesView!!.adapter!!.notifyDataSetChanged()
        statusesDialog!!.show()
    }

    private fun setConnectedTo() {
        if (ticket.connectedObject != null) {
            // Unknown objectType codes blank both labels but still show the unit view.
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

            // The plain label and the unit view are never visible together.
            findViewById<TextView>(R.id.connectedToLabel).visibility = View.GONE
            findViewById<LinearLayout>(R.id.connectedToUnitView).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.connectedToLabel).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.connectedToUnitView).visibility = View.GONE
        }
    }

}
