/*
 * Binds a list of booking images to RecyclerView cards that show the picture, its place in the
 * list and, when deletion is allowed, a delete button. Both the card and its delete button forward
 * clicks to the one listener passed in.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import classlib.IBookingImage

import com.facebook.drawee.view.SimpleDraweeView
import com.sollerel.cargoloopandroid.R

class BookingImagesAdapter(private val images: ArrayList<IBookingImage>, private var deleteable: Boolean, private val itemClickListener: View.OnClickListener) : RecyclerView.Adapter<BookingImagesAdapter.BookingImagesItemHolder>() {
    inner class BookingImagesItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: SimpleDraweeView = itemView.findViewById(R.id.imageView)
        val imageLabel: TextView = itemView.findViewById(R.id.imageLabel)
        val deleteButton: Button = itemView.findViewById(R.id.deleteButton)

        init {
            // The holder is stored as the tag of each clickable view so the shared listener can
            // find the row from the view it receives.
            itemView.tag = this
            itemView.setOnClickListener(itemClickListener)

            deleteButton.tag = this
            deleteButton.setOnClickListener(itemClickListener)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookingImagesItemHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.dialog_booking_images_item, parent, false)
        return BookingImagesItemHolder(view)
    }

    override fun onBindViewHolder(holder: BookingImagesItemHolder, position: Int) {
        val image = images[position]
        // Holders are marked not recyclable, so RecyclerView will not reuse a bound card for
        // another image.
        holder.setIsRecyclable(false)
        holder.imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        holder.imageView.adjustViewBounds = true
        holder.imageView.setImageURI(image.url)
        // The label counts from one: position 0 in a list of 3 reads "1 of 3".
        holder.imageLabel.text = "${position+1} of ${images.size}"
        holder.deleteButton.visibility = if (deleteable) View.VISIBLE else View.GONE
    }

    override fun getItemCount(): Int {
        return images.size
    }
}
