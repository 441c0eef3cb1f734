/*
 * Lists help-desk priorities as filter rows in a RecyclerView, each with a name and a check mark.
 * Rows are built from activity_filters_item and all share the click listener passed in. The holder
 * is set as the row's tag, so the listener can find which row was clicked. The check mark follows
 * whether selectedItems holds the item's code, and the list is read again at every bind.
 */
package adapters

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import classlib.IHelpDeskPriority

import com.sollerel.cargoloopandroid.R

class HelpDeskFiltersPrioritiesAdapter(private val items: ArrayList<IHelpDeskPriority>,
                                       private var selectedItems: ArrayList<String>,
                                       private var itemClickListener: View.OnClickListener) :
        RecyclerView.Adapter<HelpDeskFiltersPrioritiesAdapter.FiltersItemHolder>() {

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
        // An item with an empty code is drawn bold and flush left. Every other item is drawn in
        // plain type and indented 32 pixels. Both settings are applied on each bind because
        // holders are reused.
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
            // INVISIBLE rather than GONE keeps the check's space, so names stay lined up whether
            // or not they are selected.
            holder.checkView.visibility = View.INVISIBLE
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
