/*
 * Lists help-desk requesters as filter rows in a RecyclerView, each with a name and a check mark.
 * Rows come from activity_filters_item and share the constructor's click listener, with the holder
 * stored as the row's tag. Selection is kept as a list of Int ids, and a row is marked when its id
 * is in that list.
 */
package adapters

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import classlib.IHelpDeskRequester

import com.sollerel.cargoloopandroid.R

class HelpDeskFiltersRequestersAdapter(private val items: ArrayList<IHelpDeskRequester>,
                                       private var selectedItems: ArrayList<Int>,
                                       private var itemClickListener: View.OnClickListener) :
        RecyclerView.Adapter<HelpDeskFiltersRequestersAdapter.FiltersItemHolder>() {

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
        // A null id, or an id of 2 or 0, gives a bold, flush-left row. Any other id gives a plain
        // row indented 32 pixels. Every path sets both typeface and padding because holders are
        // reused across positions.
        if (item.id != null) {
            if (item.id == 2 || item.id == 0) {
                holder.nameLabel.setTypeface(Typeface.DEFAULT_BOLD)
                holder.nameLabel.setPadding(0, 0, 8,0)
            } else {
                holder.nameLabel.setTypeface(Typeface.DEFAULT)
                holder.nameLabel.setPadding(32, 0, 8,0)
            }
        } else {
            holder.nameLabel.setTypeface(Typeface.DEFAULT_BOLD)
            holder.nameLabel.setPadding(0, 0, 8,0)
        }

        // The check shows for each row whose id the caller has put in selectedItems. Otherwise it
        // is made INVISIBLE, which keeps its space so names stay aligned.
        if (selectedItems.contains(item.id)) {
            holder.checkView.visibility = View.VISIBLE
        } else {
            holder.checkView.visibility = View.INVISIBLE
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
