/*
 * Shows a list of IBoxView items in a RecyclerView, with one activity_boxes_item row per box.
 * onCreateViewHolder inflates a row, and BoxesItemHolder finds its views and wires up clicks.
 * onBindViewHolder then fills those views from the box at the given position. Every row shares the
 * one click listener, and it must be set before rows are created, because each holder reads it
 * only once.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import classlib.IBoxView

import com.facebook.drawee.view.SimpleDraweeView
import com.sollerel.cargoloopandroid.R

class BoxesAdapter(context: Context, boxes:ArrayList<IBoxView>) :
        RecyclerView.Adapter<BoxesAdapter.BoxesItemHolder>() {
    private val boxes: ArrayList<IBoxView> = boxes
    private var itemClickListener: View.OnClickListener? = null

    /**
     * Keeps the row's views so binding does not search the layout again. The holder is stored as
     * the tag of both the row and its thumbnail, so the shared listener can get the holder back
     * from whichever view was clicked.
     */
    inner class BoxesItemHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
        val thumbnailImageView: SimpleDraweeView
        val trackingNumberLabel: TextView
        val statusDateLabel: TextView
        val descriptionLabel: TextView
        val terminalLabel: TextView
        val statusLabel: TextView

        init {
            thumbnailImageView = itemView.findViewById(R.id.thumbnailImageView)
            trackingNumberLabel = itemView.findViewById(R.id.trackingNumberLabel)
            statusDateLabel = itemView.findViewById(R.id.statusDateLabel)
            descriptionLabel = itemView.findViewById(R.id.descriptionLabel)
            terminalLabel = itemView.findViewById(R.id.terminalLabel)
            statusLabel = itemView.findViewById(R.id.statusLabel)

            itemView.tag = this
            // Reads itemClickListener only at this point, so holders built before
            // setOnItemClickListener is called keep a null listener.
            itemView.setOnClickListener(itemClickListener)

            thumbnailImageView.tag = this
            thumbnailImageView.setOnClickListener(itemClickListener)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BoxesItemHolder {
        val view = LayoutInflater.from(parent.context).inflate(
                R.layout.activity_boxes_item, parent, false)
        return BoxesItemHolder(view)
    }

    override fun onBindViewHolder(holder: BoxesItemHolder, position: Int) {
        val box = boxes[position]
        // Both branches set the scale type because a recycled holder would otherwise keep the one
        // from its previous box.
        if (box.thumbnailURL != null) {
            holder.thumbnailImageView.scaleType = ImageView.ScaleType.FIT_CENTER
            holder.thumbnailImageView.setImageURI(box.thumbnailURL)
        } else {
            holder.thumbnailImageView.scaleType = ImageView.ScaleType.CENTER
            holder.thumbnailImageView.setActualImageResource(R.drawable.ic_photo)
        }
        holder.trackingNumberLabel.text = box.trackingNumber
        // A null date or terminal becomes an empty string, so a reused row does not go on showing
        // the previous box's text.
        holder.statusDateLabel.text = box.statusDate ?: ""
        holder.descriptionLabel.text = box.description
        holder.terminalLabel.text = box.terminal ?: ""
        holder.statusLabel.text = box.status
    }

    override fun getItemCount(): Int {
        return boxes.size
    }

    fun setOnItemClickListener(clickListener: View.OnClickListener) {
        itemClickListener = clickListener
    }
}
