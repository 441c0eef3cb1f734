/*
 * Binds a list of ticket summaries into RecyclerView rows inflated from one layout, and sends row
 * taps to a listener the caller supplies. Each holder looks up its views once and stores itself as
 * the row's tag, so the listener can cast the tag back and read the holder's adapter position to
 * find the ticket.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import classlib.ITicketView
import com.sollerel.cargoloopandroid.R

/**
 * Ticket rows: number, type, subject, requester, last message date, unread and file counts, the
 * status (S blue "Solved", P yellow "Pending", else red "Open") and a priority strip (H red,
 * M yellow, else white). A row tap reaches the listener with the holder as the tag.
 */
class UnitTicketsAdapter(private val tickets: ArrayList<ITicketView>, private val itemClickListener: View.OnClickListener) :
    RecyclerView.Adapter<UnitTicketsAdapter.UnitTicketsItemHolder>() {

    /**
     * Built only in onCreateViewHolder; being inner, it reads the adapter's itemClickListener when
     * it is constructed.
     */
    inner class UnitTicketsItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val priorityView: View = itemView.findViewById(R.id.priorityView)
        val numberLabel: TextView = itemView.findViewById(R.id.numberLabel)
        val statusLabel: TextView = itemView.findViewById(R.id.statusLabel)
        val subjectLabel: TextView = itemView.findViewById(R.id.subjectLabel)
        val requesterLabel: TextView = itemView.findViewById(R.id.requesterLabel)
        val countsLabel: TextView = itemView.findViewById(R.id.countsLabel)

        init {
            // The listener receives the row view, and this tag is how it gets back to the holder
            // and its position.
            itemView.tag = this
            itemView.setOnClickListener(itemClickListener)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UnitTicketsItemHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.activity_helpdesk_item, parent, false)
        return UnitTicketsItemHolder(view)
    }

    override fun onBindViewHolder(holder: UnitTicketsItemHolder, position: Int) {
        val ticket = tickets[position]
        // A ticket with no type leaves the name blank, so ticket 12 with no type shows "Ticket#
        // 12" followed by two spaces.
        holder.numberLabel.text = "Ticket# ${ticket.number}  ${ticket.ticketType?.name ?: ""}"
        holder.subjectLabel.text = ticket.subject
        holder.requesterLabel.text = "${ticket.requestedByName}  ${ticket.lastMessageDate ?: ""}"
        // Each null count shows as 0, so a ticket with no counts reads "Unread: 0  Private: 0
        // Files: 0".
        holder.countsLabel.text = "Unread: ${ticket.unreadMessageCount ?: 0}  Private: ${ticket.unreadPrivateMessageCount ?: 0}  Files: ${ticket.fileCount ?: 0}"
        // Only the exact codes "S" and "P" match, so null, lowercase "s" or any other code shows
        // as Open in red.
        when (ticket.status) {
            "S" -> { holder.statusLabel.text = "Solved"; holder.statusLabel.setBackgroundResource(R.color.color_blue) }
            "P" -> { holder.statusLabel.text = "Pending"; holder.statusLabel.setBackgroundResource(R.color.color_yellow) }
            else -> { holder.statusLabel.text = "Open"; holder.statusLabel.setBackgroundResource(R.color.color_red) }
        }
        // A null priority, "L" or any other code gives a white strip.
        holder.priorityView.setBackgroundResource(when (ticket.priority) {
            "H" -> R.color.color_red
            "M" -> R.color.color_yellow
            else -> R.color.color_white
        })
    }

    /**
     * The adapter holds the caller's list itself, so the caller must notify the adapter after
     * changing that list.
     */
    override fun getItemCount(): Int {
        return tickets.size
    }
}
