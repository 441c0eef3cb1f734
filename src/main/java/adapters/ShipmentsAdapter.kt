/*
 * Binds shipment summaries to RecyclerView rows: a thumbnail or placeholder, the booking and
 * container numbers, the terminal, the departure date, the destination port and the arrival date.
 * Both the row and its thumbnail report clicks to one listener. Each holder attaches that listener
 * when it is created, so setOnItemClickListener must be called before any rows are built.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import classlib.IShipmentView

import com.facebook.drawee.view.SimpleDraweeView
import com.sollerel.cargoloopandroid.R

import java.util.ArrayList

class ShipmentsAdapter (context: Context, private val shipments: ArrayList<IShipmentView>): RecyclerView.Adapter<ShipmentsAdapter.ShipmentsItemHolder>() {

    private var itemClickListener: View.OnClickListener? = null

    inner class ShipmentsItemHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val thumbnailImageView: SimpleDraweeView = itemView.findViewById(R.id.thumbnailImageView)
        val bookingNumberLabel: TextView = itemView.findViewById(R.id.bookingNumberLabel)
        val containerNumberLabel: TextView = itemView.findViewById(R.id.containerNumberLabel)
        val terminalLabel: TextView = itemView.findViewById(R.id.terminalLabel)
        val departureDateLabel: TextView = itemView.findViewById(R.id.departureDateLabel)
        val destinationPortLabel: TextView = itemView.findViewById(R.id.destinationPortLabel)
        val arrivalDateLabel: TextView = itemView.findViewById(R.id.arrivalDateLabel)

        init {
            itemView.tag = this
            itemView.setOnClickListener(itemClickListener)
            // The thumbnail gets the same tag and listener as the row, so tapping the image is
            // handled like tapping the row, and the holder can be read from either view's tag.
            thumbnailImageView.tag = this
            thumbnailImageView.setOnClickListener(itemClickListener)
        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShipmentsItemHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.activity_shipments_item, parent, false)
        return ShipmentsItemHolder(view)
    }

    override fun onBindViewHolder(holder: ShipmentsItemHolder, position: Int) {
        val shipment = shipments[position]

        // The scale type and image are set in both branches because the holder may be reused from
        // a row that had a photo.
        shipment.thumbnailURL?.let {
            holder.thumbnailImageView.scaleType = ImageView.ScaleType.FIT_CENTER
            holder.thumbnailImageView.setImageURI(it)
        } ?: run {
            holder.thumbnailImageView.scaleType = ImageView.ScaleType.CENTER
            holder.thumbnailImageView.setActualImageResource(R.drawable.ic_photo)
        }
        holder.bookingNumberLabel.text = shipment.bookingNumber
        // The container number, terminal and departure date may be null; in that case they show as
        // empty text.
        holder.containerNumberLabel.text = shipment.containerNumber ?: ""
        holder.terminalLabel.text = shipment.terminal ?: ""
        holder.departureDateLabel.text = shipment.etsDate ?: ""
        holder.destinationPortLabel.text = shipment.destinationPort
        holder.arrivalDateLabel.text = shipment.etaDate
    }

    override fun getItemCount(): Int {
        // This counts the caller's list directly, so changes to that list appear only after a
        // notify call.
        return shipments.size
    }

    fun setOnItemClickListener(clickListener: View.OnClickListener) {
        itemClickListener = clickListener
    }
}
