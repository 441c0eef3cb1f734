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

/**
 * The image strip of a vehicle or box: "n of N" under each image, and a delete button while the
 * images may be deleted. Item and delete taps reach one listener, with the holder as the tag.
 */
class VehicleImagesAdapter(context: Context, private val urls: ArrayList<String>, private var deleteable: Boolean = false) :
    RecyclerView.Adapter<VehicleImagesAdapter.VehicleImagesItemHolder>() {

    inner class VehicleImagesItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: SimpleDraweeView = itemView.findViewById(R.id.imageView)
        val imageLabel: TextView = itemView.findViewById(R.id.imageLabel)
        val deleteButton: Button = itemView.findViewById(R.id.deleteButton)

        init {
            itemView.tag = this
            itemView.setOnClickListener(itemClickListener)
            deleteButton.tag = this
            deleteButton.setOnClickListener(itemClickListener)
        }
    }
    private var itemClickListener: View.OnClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VehicleImagesItemHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.activity_shipment_images_item, parent, false)
        return VehicleImagesItemHolder(view)
    }

    override fun onBindViewHolder(holder: VehicleImagesItemHolder, position: Int) {
        holder.setIsRecyclable(false)
        holder.imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        holder.imageView.setImageURI(urls[position])
        holder.imageLabel.text = (position + 1).toString() + " of " + urls.size
        holder.deleteButton.visibility = if (deleteable) View.VISIBLE else View.GONE
    }

    override fun getItemCount(): Int {
        return urls.size
    }

    fun setOnItemClickListener(clickListener: View.OnClickListener) {
        itemClickListener = clickListener
    }

    // Shows or hides the delete buttons of every image.
    fun setDeleteable(value: Boolean) {
        deleteable = value
        notifyDataSetChanged()
    }
}
