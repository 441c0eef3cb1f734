/*
 * Binds shipment image URLs into items showing the image, a position label and an optional delete
 * button. Taps on an item and on its delete button both go to the one click listener supplied
 * through setOnItemClickListener. The holder is stored as each view's tag, so the listener can
 * tell which item was hit and, from the view, whether the delete button was pressed.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.sollerel.cargoloopandroid.R

import java.util.ArrayList

class ShipmentImagesAdapter(context: Context, private val urls: ArrayList<String>, var deleteable: Boolean = false) :
    RecyclerView.Adapter<ShipmentImagesAdapter.ShipmentImagesItemHolder>() {

    inner class ShipmentImagesItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val imageView: SimpleDraweeView = itemView.findViewById(R.id.imageView)
        val imageLabel: TextView = itemView.findViewById(R.id.imageLabel)
        val deleteButton: Button = itemView.findViewById(R.id.deleteButton)

        init {
            // The listener is read when the holder is created, so setOnItemClickListener must be
            // called before items are laid out. Holders created earlier keep a null listener.
            itemView.tag = this
            itemView.setOnClickListener(itemClickListener)
            deleteButton.tag = this
            deleteButton.setOnClickListener(itemClickListener)
        }
    }
    private var itemClickListener: View.OnClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShipmentImagesItemHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.activity_shipment_images_item, parent, false)
        return ShipmentImagesItemHolder(view)
    }

    override fun onBindViewHolder(holder: ShipmentImagesItemHolder, position: Int) {
        val url = this.urls[position]

        holder.setIsRecyclable(false)
        holder.imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        holder.imageView.setImageURI(url)
        // The label is the one-based position over the total; for example, position 0 of 3 URLs
        // shows "1 of 3".
        val imageLabelText = (position + 1).toString() + " of " + urls.size
        holder.imageLabel.text = imageLabelText
        // deleteable is read only while binding, so a change to it shows only after items are
        // bound again.
        holder.deleteButton.visibility = if (deleteable) View.VISIBLE else View.GONE
    }

    override fun getItemCount(): Int {
        return this.urls.size
    }

    fun setOnItemClickListener(clickListener: View.OnClickListener) {
        itemClickListener = clickListener
    }
}
