/*
 * Shows each byte array in the list as a decoded picture, with a position label and a delete
 * button. The list belongs to the activity, which must notify this adapter after it removes
 * entries. Every delete button sends its clicks to one shared listener, and that listener finds
 * the row through the button's tag.
 */
package com.sollerel.cargoloopandroid

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class CameraGalleryImagesAdapter(private val images: ArrayList<ByteArray>, private val itemClickListener: View.OnClickListener) :
    RecyclerView.Adapter<CameraGalleryImagesAdapter.CameraGalleryImagesItemHolder>() {

    inner class CameraGalleryImagesItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.findViewById(R.id.imageView)
        val imageLabel: TextView = view.findViewById(R.id.imageLabel)
        val deleteButton: Button = view.findViewById(R.id.deleteButton)

        init {
            // Lets the shared listener reach this holder and its adapterPosition from the clicked
            // view.
            deleteButton.tag = this
            deleteButton.setOnClickListener(itemClickListener)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CameraGalleryImagesItemHolder {
        return CameraGalleryImagesItemHolder(LayoutInflater.from(parent.context).inflate(R.layout.activity_camera_gallery_item, parent, false))
    }

    override fun getItemCount(): Int {
        return images.size
    }

    override fun onBindViewHolder(holder: CameraGalleryImagesItemHolder, position: Int) {
        val image = images[position]
        // Turning recycling off means a holder is not reused for other positions, so each bound
        // row gets its own views.
        holder.setIsRecyclable(false)
        holder.imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        holder.imageView.adjustViewBounds = true
        // Decodes the whole byte array on every bind; data BitmapFactory can't decode yields null,
        // which leaves the image empty.
        holder.imageView.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.size))
        // Position 0 in a list of 3 shows "1 of 3".
        holder.imageLabel.text = "${position + 1} of ${images.size}"
    }
}
