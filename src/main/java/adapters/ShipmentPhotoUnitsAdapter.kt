/*
 * Binds shipment units into rows showing a thumbnail, lot number, location, description, client, a
 * loading-images mark and a hazard icon. Everything is derived from the IUnit at the bound
 * position in onBindViewHolder. Recycling is left enabled, so every view whose content varies is
 * set on each bind to avoid showing a previous unit's state.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import classlib.IUnit

import com.facebook.drawee.view.SimpleDraweeView
import com.sollerel.cargoloopandroid.R

import java.util.ArrayList

class ShipmentPhotoUnitsAdapter(private val units: ArrayList<IUnit>) :
    RecyclerView.Adapter<ShipmentPhotoUnitsAdapter.ShipmentPhotoUnitsItemHolder>() {

    inner class ShipmentPhotoUnitsItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val thumbnailImageView: SimpleDraweeView = itemView.findViewById(R.id.thumbnailImageView)
        val lotNumberLabel: TextView = itemView.findViewById(R.id.lotNumberLabel)
        val locationLabel: TextView = itemView.findViewById(R.id.locationLabel)
        val descriptionLabel: TextView = itemView.findViewById(R.id.descriptionLabel)
        val clientLabel: TextView = itemView.findViewById(R.id.clientLabel)
        val markImageView: ImageView = itemView.findViewById(R.id.markImageView)
        val hazardousView: ImageView = itemView.findViewById(R.id.hazardousView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShipmentPhotoUnitsAdapter.ShipmentPhotoUnitsItemHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.activity_shipment_photo_units_item, parent, false)
        return ShipmentPhotoUnitsItemHolder(view)
    }

    override fun onBindViewHolder(holder: ShipmentPhotoUnitsAdapter.ShipmentPhotoUnitsItemHolder, position: Int) {
        val unit = this.units[position]

        // A null thumbnailURL shows the local photo icon, centered at its own size, in place of a
        // fitted remote image.
        if (unit.thumbnailURL != null) {
            holder.thumbnailImageView.scaleType = ImageView.ScaleType.FIT_CENTER
            holder.thumbnailImageView.setImageURI(unit.thumbnailURL)
        } else {
            holder.thumbnailImageView.scaleType = ImageView.ScaleType.CENTER
            holder.thumbnailImageView.setActualImageResource(R.drawable.ic_photo)
        }
        holder.lotNumberLabel.text = unit.lotNumber
        // A null location is shown as empty text.
        holder.locationLabel.text = unit.location ?: ""
        holder.descriptionLabel.text = unit.description
        holder.clientLabel.text = unit.client
        // Only an explicit true shows the check mark; false and null both show the cross.
        if (unit.loadingImagesExist != null) {
            if (unit.loadingImagesExist!!) {
                holder.markImageView.setImageResource(R.drawable.ic_check)
            } else {
                holder.markImageView.setImageResource(R.drawable.ic_xmark)
            }
        } else {
            holder.markImageView.setImageResource(R.drawable.ic_xmark)
        }

        // The icon is hidden when none of the three flags is set. Otherwise one icon is chosen,
        // checking hazardous first, then hybridHydrogen, then hybrid; for example, a unit that is
        // both hazardous and hybrid shows the electric icon.
        if (!unit.hazardous && !unit.hybridHydrogen && !unit.hybrid) {
            holder.hazardousView.visibility = View.GONE
        }
        else {
            if (unit.hazardous) {
                holder.hazardousView.setImageResource(R.drawable.ic_hazardous_electric)
            }
            else if (unit.hybridHydrogen) {
                holder.hazardousView.setImageResource(R.drawable.ic_hazardous_hydrogen)
            }
            else {
                holder.hazardousView.setImageResource(R.drawable.ic_hazardous_hybrid)
            }
            // Visibility is set back explicitly because a recycled row may have been hidden by an
            // earlier unit.
            holder.hazardousView.visibility = View.VISIBLE
        }
    }

    override fun getItemCount(): Int {
        return this.units.size
    }
}
