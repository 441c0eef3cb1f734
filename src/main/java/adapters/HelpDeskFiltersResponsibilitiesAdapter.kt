/*
 * Lists help-desk responsibilities as filter rows in a RecyclerView, with a name and a check mark
 * per row. Both the selected-id list and the click listener are optional. Without a listener, rows
 * get no click handler. Without a selection list, binding never changes the check mark. Each
 * holder is the tag of its row, so a listener can map a clicked view back to it.
 */
package adapters

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import classlib.IHelpDeskResponsibility

import com.sollerel.cargoloopandroid.R

class HelpDeskFiltersResponsibilitiesAdapter(private val items: ArrayList<IHelpDeskResponsibility>,
                                             private var selectedItems: ArrayList<Int>? = null,
                                             private var itemClickListener: View.OnClickListener? = null) :
        RecyclerView.Adapter<HelpDeskFiltersResponsibilitiesAdapter.FiltersItemHolder>() {

    inner class FiltersItemHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
        val nameLabel: TextView
        val checkView: ImageView

        init {
            nameLabel = itemView.findViewById(R.id.nameLabel)
            checkView = itemView.findViewById(R.id.checkView)

            itemView.tag = this
            if (itemClickListener != null) {
                itemView.setOnClickListener(itemClickListener)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FiltersItemHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.activity_filters_item, parent, false)
        return FiltersItemHolder(view)
    }

    override fun onBindViewHolder(holder: FiltersItemHolder, position: Int) {
        val item = items[position]
        holder.nameLabel.text = item.name
        // Rows with no id, or named exactly "My Tickets", are bold and flush left. The rest are
        // plain and indented 32 pixels.
        if (item.id == null || item.name == "My Tickets") {
            holder.nameLabel.setTypeface(Typeface.DEFAULT_BOLD)
            holder.nameLabel.setPadding(0, 0, 8,0)
        } else {
            holder.nameLabel.setTypeface(Typeface.DEFAULT)
            holder.nameLabel.setPadding(32, 0, 8,0)
        }

        // With no selection list, the check keeps whatever visibility its view already had.
        // Otherwise it is shown only when the list holds this item's id.
        if (selectedItems != null) {
            if (selectedItems!!.contains(item.id)) {
                holder.checkView.visibility = View.VISIBLE
            } else {
                holder.checkView.visibility = View.INVISIBLE
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
