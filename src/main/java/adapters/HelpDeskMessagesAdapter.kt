/*
 * Shows a ticket's messages as chat rows. Messages by the current user are offset to one side and
 * those by others to the other side. Each bind compares the application's current user id with the
 * message's sender. That sets the row's margins, background and header label. It then renders the
 * body either as plain text or as HTML with web links. The stored context supplies colors and the
 * dp-to-pixel conversion used for the margins.
 */
package adapters

import android.content.Context
import android.graphics.Color
import android.text.Html
import android.text.util.Linkify
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import classlib.ITicketMessageView

import com.sollerel.cargoloopandroid.CargoLoop
import com.sollerel.cargoloopandroid.R

import java.util.ArrayList

class HelpDeskMessagesAdapter(
    context: Context,
    private val messages: ArrayList<ITicketMessageView>,
    listener: View.OnClickListener? = null) :
    RecyclerView.Adapter<HelpDeskMessagesAdapter.HelpDeskMessagesItemHolder>() {

    /**
     * When this is null the rows get no click handler at all.
     */
    private val itemClickListener = listener
    private val app: CargoLoop
    private val _context: Context

    init {
        // The cast fails unless the application object is that class. The application object is
        // read on every bind for the current user.
        app = context.applicationContext as CargoLoop
        _context = context
    }

    /**
     * CreateViewHolder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HelpDeskMessagesItemHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val listItem = layoutInflater.inflate(R.layout.activity_helpdesk_messenger_item, parent, false)

        return HelpDeskMessagesItemHolder(listItem)
    }

    /**
     * BindViewHolder
     */
    override fun onBindViewHolder(holder: HelpDeskMessagesItemHolder, position: Int) {
        val item = messages[position]

        // The margins are edited on the row's own params object and then assigned back below, so
        // the view lays out again with the new values.
        val params = holder.messageView.layoutParams as ViewGroup.MarginLayoutParams

        // app.user must be set before any row binds, because a null value throws here.
        if (app.user!!.id == item.userID)
        {
            // Own messages get three times the base margin on the left, which pushes them right.
            // For example, at density 2.0 the base is 16 px, giving 48 px on the left and 16 px on
            // the right.
            params.setMargins(dpToPx(8F) * 3,params.topMargin,dpToPx(8F),params.bottomMargin)

            holder.messageLabel.text = item.localDate
            holder.messageView.setBackgroundColor(Color.parseColor("#d5eafb"))
        }
        else
        {
            params.setMargins(dpToPx(8F),params.topMargin,dpToPx(8F) * 3,params.bottomMargin)

            holder.messageView.setBackgroundResource(R.color.bkg_main)

            // Client and Sub-client senders show their company in brackets; any other role shows
            // the role itself. For example, role "Agent" gives "name (Agent) date".
            val labelText = item.userName + " (" +
                            (if(item.userRole == "Client" || item.userRole == "Sub-client") item.userCompanyName else item.userRole) +
                    ") "  + item.localDate

            holder.messageLabel.text = labelText
        }

        holder.messageView.layoutParams = params

        // Type "F" is shown as raw text in the link color, with no HTML parsing or link detection.
        // Every other type is parsed as compact HTML.
        if (item.messageType == "F")
        {
            holder.messageText.text = item.message
            holder.messageText.setTextColor(_context.getColor(R.color.color_link))
        }
        else {
            holder.messageText.text = Html.fromHtml(item.message, Html.FROM_HTML_MODE_COMPACT)
            holder.messageText.setTextColor(_context.getColor(R.color.color_black))

            // Turns plain web addresses in the already-set text into tappable links.
            Linkify.addLinks(holder.messageText, Linkify.WEB_URLS)
        }
    }

    /**
     * Return size of items
     */
    override fun getItemCount(): Int {
        return messages.size
    }

    /**
     * HelpDeskMessagesItemHolder
     */
    inner class HelpDeskMessagesItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val messageView: ConstraintLayout = itemView.findViewById<ConstraintLayout>(R.id.messageView)
        val messageLabel: TextView = itemView.findViewById<TextView>(R.id.messageLabel)
        val messageText: TextView = itemView.findViewById<TextView>(R.id.messageText)

        init {
            itemView.tag = this

            if (itemClickListener != null)
            {
                itemView.setOnClickListener(itemClickListener)
            }
        }
    }

    /**
     * Converts dp to pixels using the screen density and rounds to the nearest pixel by adding 0.5
     * before truncating. For example, 8 dp at density 1.5 is 12.0 px, which gives 12, so a tripled
     * margin is 36.
     */
    private fun dpToPx(dp: Float): Int {
        val resources = _context.getResources()
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics())
        return (px + 0.5f).toInt()
    }
}
