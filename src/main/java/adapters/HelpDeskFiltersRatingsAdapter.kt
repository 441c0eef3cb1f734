/*
 * Lists help-desk ratings as filter rows in a RecyclerView, each showing a name and a check mark
 * from activity_filters_item. Every row uses the click listener given to the constructor, and each
 * holder is its row's tag so the listener can recover it. A row is marked when selectedItems
 * contains its code. That list is consulted on each bind, so the adapter must be notified after it
 * changes.
 */
package adapters

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import classlib.IHelpDeskRating

import com.sollerel.cargoloopandroid.R

class HelpDeskFiltersRatingsAdapter(private val items: ArrayList<IHelpDeskRating>,
                                    private var selectedItems: ArrayList<String>,
                                    private var itemClickListener: View.OnClickListener) :
        RecyclerView.Adapter<HelpDeskFiltersRatingsAdapter.FiltersItemHolder>() {

    inner class FiltersItemHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
        val nameLabel: TextView
        val checkView: ImageView

        init {
            nameLabel = itemView.findViewById(R.id.nameLabel)
            checkView = itemView.findViewById(R.id.checkView)

            itemView.tag = this
            itemView.setOnClickListener(itemClickListener)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FiltersItemHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.activity_filters_item, parent, false)
        return FiltersItemHolder(view)
    }

    override fun onBindViewHolder(holder: FiltersItemHolder, position: Int) {
        val item = items[position]
        holder.nameLabel.text = item.name
        // An empty code gives a bold, unindented row, and any other code gives a plain row
        // indented 32 pixels. Both branches set typeface and padding so a recycled holder never
        // keeps the other style.
        if (item.code == "") {
            holder.nameLabel.setTypeface(Typeface.DEFAULT_BOLD)
            holder.nameLabel.setPadding(0, 0, 8,0)
        } else {
            holder.nameLabel.setTypeface(Typeface.DEFAULT)
            holder.nameLabel.setPadding(32, 0, 8,0)
        }

        if (selectedItems.contains(item.code)) {
            holder.checkView.visibility = View.VISIBLE
        } else {
            // INVISIBLE keeps the check's width reserved, so text does not shift when selection
            // changes.
            holder.checkView.visibility = View.INVISIBLE
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
