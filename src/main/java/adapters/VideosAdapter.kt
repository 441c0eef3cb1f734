/*
 * Shows a list of videos in a RecyclerView, inflating one row per entry and filling its image,
 * title and description on bind. The holder reads the adapter's click listener only when it is
 * built, so setOnItemClickListener must be called before rows are created.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import classlib.IVideo

import com.facebook.drawee.view.SimpleDraweeView
import com.sollerel.cargoloopandroid.R

import java.util.ArrayList

class VideosAdapter(context: Context, private val videos: ArrayList<IVideo>) :
	RecyclerView.Adapter<VideosAdapter.VideosItemHolder>() {
	
	private var itemClickListener: View.OnClickListener? = null
	
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideosItemHolder {
		val view = LayoutInflater.from(parent.context).inflate(R.layout.activity_videos_item, parent, false)
		return VideosItemHolder(view)
	}
	
	override fun onBindViewHolder(holder: VideosItemHolder, position: Int) {
		
		val video = videos[position]
		
		// FIT_CENTER is set again on each bind, so a recycled row's setting never carries over.
		holder.imageView.scaleType = ImageView.ScaleType.FIT_CENTER
		holder.imageView.setImageURI(video.imageURL)
		
		holder.titleLabel.text = video.title
		holder.descriptionLabel.text = video.description
	}
	
	override fun getItemCount(): Int {
		return videos.size
	}
	
	fun setOnItemClickListener(clickListener: View.OnClickListener) {
		itemClickListener = clickListener
	}
	
	inner class VideosItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
		
		val imageView: SimpleDraweeView = itemView.findViewById(R.id.imageView)
		val titleLabel: TextView = itemView.findViewById(R.id.titleLabel)
		val descriptionLabel: TextView = itemView.findViewById(R.id.descriptionLabel)
		
		init {
			// Only the row itself gets the listener, tagged with its holder so the listener can
			// tell which row was tapped.
			itemView.tag = this
			itemView.setOnClickListener(itemClickListener)
		}
	}
}
