/*
 * Binds booking filter entries to RecyclerView rows with a name and a check mark; every row sends
 * clicks to one listener, with the holder stored in the row's tag.
 */
package adapters

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import classlib.IBookingFilter

import com.sollerel.cargoloopandroid.R

/**
 * selectedItems is read only at bind time, so changes to it show only after the rows are rebound.
 */
class BookingsFiltersAdapter(private val items: ArrayList<IBookingFilter>, private var selectedItems: ArrayList<String>, private var itemClickListener: View.OnClickListener) : RecyclerView.Adapter<BookingsFiltersAdapter.FiltersItemHolder>() {
    inner class FiltersItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameLabel: TextView = itemView.findViewById(R.id.nameLabel)
        val checkView: ImageView = itemView.findViewById(R.id.checkView)

        init {
            itemView.tag = this
            itemView.setOnClickListener(itemClickListener)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FiltersItemHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.activity_filters_item, parent, false)
        return FiltersItemHolder(view)
    }

    override fun onBindViewHolder(holder: FiltersItemHolder, position: Int) {
        val filter = items[position]

        holder.nameLabel.text = filter.name

        // An entry whose code is empty is drawn bold with no left padding; all others are plain
        // and indented 32 pixels, since setPadding takes pixels.
        if (filter.code == "")
            holder.nameLabel.typeface = Typeface.DEFAULT_BOLD
        else
            holder.nameLabel.typeface = Typeface.DEFAULT

        if (filter.code == "")
            holder.nameLabel.setPadding(0, 0, 8, 0)
        else
            holder.nameLabel.setPadding(32, 0, 8, 0)

        // The check mark shows when selectedItems holds the entry's code; INVISIBLE keeps its
        // width so the names line up.
        if (selectedItems.contains(filter.code))
            holder.checkView.visibility = View.VISIBLE
        else
            holder.checkView.visibility = View.INVISIBLE
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
