/*
 * Lists terminals as rows, with a check mark on each terminal whose id is in the selection list.
 * The click listener is passed in at construction, so every holder gets it, and each row's tag
 * holds its holder.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import classlib.ITerminal

import com.sollerel.cargoloopandroid.R

import java.util.ArrayList

class TerminalsAdapter (private val items: ArrayList<ITerminal>, private var selectedItems: ArrayList<Int>, private var itemClickListener: View.OnClickListener): RecyclerView.Adapter<TerminalsAdapter.FiltersItemHolder>() {

    inner class FiltersItemHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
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
        val item = items[position]
        holder.nameLabel.text = item.name
        // selectedItems holds terminal ids, not positions: with [3, 7], the terminal whose id is 7
        // shows the check wherever its row sits.
        if (selectedItems.contains(item.id)) {
            holder.checkView.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the check mark's space in the layout.
            holder.checkView.visibility = View.INVISIBLE
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
