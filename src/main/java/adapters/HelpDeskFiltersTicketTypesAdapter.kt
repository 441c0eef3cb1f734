/*
 * Shows help-desk ticket types as rows with a name and a checkmark, checking those whose code is
 * in the caller's selected-codes list. Each holder attaches the caller's click listener once and
 * stores itself in the row's tag, so the listener can get the holder from the clicked view. Every
 * bind resets typeface, padding and check visibility, because recycled rows keep whatever the
 * previous item set.
 */
package adapters

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import classlib.IHelpDeskTicketType

import com.sollerel.cargoloopandroid.R

import java.util.ArrayList

class HelpDeskFiltersTicketTypesAdapter(
    private val items: ArrayList<IHelpDeskTicketType>,
    selectedItems: ArrayList<String>,
    itemClickListener: View.OnClickListener) :
    RecyclerView.Adapter<HelpDeskFiltersTicketTypesAdapter.FiltersItemHolder>() {

    private var selectedItems = selectedItems
    private var itemClickListener = itemClickListener

    /**
     * CreateViewHolder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FiltersItemHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val listItem = layoutInflater.inflate(R.layout.activity_filters_item, parent, false)

        return FiltersItemHolder(listItem)
    }

    /**
     * BindViewHolder
     */
    override fun onBindViewHolder(holder: FiltersItemHolder, position: Int) {
        val item = items[position]

        holder.nameLabel.text = item.name

        // An empty code gets bold text and no left indent. Any other code is indented 32 pixels,
        // since setPadding takes pixels, not dp.
        if (item.code == "")
        {
            holder.nameLabel.typeface = Typeface.DEFAULT_BOLD
            holder.nameLabel.setPadding(0, 0, 8, 0)
        }
        else
        {
            holder.nameLabel.typeface = Typeface.DEFAULT
            holder.nameLabel.setPadding(32, 0, 8, 0)
        }

        // The selection is read only at bind time, so a changed list shows only after the row is
        // rebound. INVISIBLE keeps the check's space, so the names stay aligned.
        if (selectedItems.contains(item.code))
        {
            holder.checkView.visibility = View.VISIBLE
        }
        else
        {
            holder.checkView.visibility = View.INVISIBLE
        }
    }

    /**
     * Return size of items
     */
    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * FiltersItemHolder
     */
    inner class FiltersItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val nameLabel: TextView = itemView.findViewById<TextView>(R.id.nameLabel)
        val checkView: ImageView = itemView.findViewById<ImageView>(R.id.checkView)

        /**
         * Runs once per holder rather than per bind, so the listener stays attached through
         * recycling.
         */
        init {
            itemView.tag = this
            itemView.setOnClickListener(itemClickListener)
        }
    }
}
