/*
 * Binds a list of shipment units to RecyclerView rows, one per unit: a thumbnail or placeholder, a
 * lot or tracking number, a location, a description, a client and at most one hazard icon. The
 * location is shown or hidden according to the signed-in user's role, which is read from the
 * application object on every bind. Row clicks go to one listener, which each holder attaches when
 * it is created.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import classlib.IUnit

import com.facebook.drawee.view.SimpleDraweeView
import com.sollerel.cargoloopandroid.CargoLoop
import com.sollerel.cargoloopandroid.R

import java.util.ArrayList

class ShipmentUnitsAdapter (context: Context, private val units: ArrayList<IUnit>): RecyclerView.Adapter<ShipmentUnitsAdapter.ShipmentUnitsItemHolder>() {
    /**
     * The application context must be a CargoLoop, or this cast throws when the adapter is
     * constructed.
     */
    private val app = context.applicationContext as CargoLoop
    /**
     * This is read only in the holder's init, so setOnItemClickListener must run before rows are
     * created; holders created earlier keep a null listener.
     */
    private var itemClickListener: View.OnClickListener? = null

    inner class ShipmentUnitsItemHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val thumbnailImageView: SimpleDraweeView = itemView.findViewById(R.id.thumbnailImageView)
        val lotNumberTitleLabel: TextView = itemView.findViewById(R.id.lotNumberTitleLabel)
        val lotNumberLabel: TextView = itemView.findViewById(R.id.lotNumberLabel)
        val locationLayout: ConstraintLayout = itemView.findViewById(R.id.locationLayout)
        val locationLabel: TextView = itemView.findViewById(R.id.locationLabel)
        val descriptionLabel: TextView = itemView.findViewById(R.id.descriptionLabel)
        val clientLabel: TextView = itemView.findViewById(R.id.clientLabel)
        val hazardousView: ImageView = itemView.findViewById(R.id.hazardousView)

        init {
            // The tag lets the shared listener get this holder back from the clicked view.
            itemView.tag = this
            itemView.setOnClickListener(itemClickListener)
        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShipmentUnitsItemHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.activity_shipment_units_item, parent, false)
        return ShipmentUnitsItemHolder(view)
    }

    override fun onBindViewHolder(holder: ShipmentUnitsItemHolder, position: Int) {
        val unit = units[position]

        // Both branches set the scale type and the image because holders are reused, so a row that
        // showed a photo must be reset for a unit without a URL.
        unit.thumbnailURL?.let {
            holder.thumbnailImageView.scaleType = ImageView.ScaleType.FIT_CENTER
            holder.thumbnailImageView.setImageURI(it)
        } ?: run {
            holder.thumbnailImageView.scaleType = ImageView.ScaleType.CENTER
            holder.thumbnailImageView.setActualImageResource(R.drawable.ic_photo)
        }
        // Only a unitType of exactly "Part" gets the tracking label; any other value shows "Lot
        // #:".
        holder.lotNumberTitleLabel.text = if (unit.unitType == "Part") "Tracking #:" else "Lot #:"
        holder.lotNumberLabel.text = unit.lotNumber

        // Throws if user is null when a row binds. These roles never see the location, so the
        // text is cleared as well as hidden.
        when (app.user!!.role) {
            "Client", "Sub-client", "Agent", "Transporter" -> {
                holder.locationLabel.text = ""
                holder.locationLayout.visibility =  View.GONE
            }
            else -> {
                holder.locationLabel.text = unit.location ?: ""
                holder.locationLayout.visibility =  View.VISIBLE
            }
        }

        holder.descriptionLabel.text = unit.description
        holder.clientLabel.text = unit.client

        // The icon priority is hazardous, then hybridHydrogen, then hybrid, so a unit with both
        // hazardous and hybrid true shows the electric icon.
        if (unit.hazardous || unit.hybridHydrogen || unit.hybrid) {
            if (unit.hazardous) {
                holder.hazardousView.setImageResource(R.drawable.ic_hazardous_electric)
            } else if (unit.hybridHydrogen) {
                holder.hazardousView.setImageResource(R.drawable.ic_hazardous_hydrogen)
            } else {
                holder.hazardousView.setImageResource(R.drawable.ic_hazardous_hybrid)
            }
            holder.hazardousView.visibility = View.VISIBLE
        } else {
            // The icon is hidden explicitly so a recycled row drops an earlier unit's icon.
            holder.hazardousView.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return units.size
    }

    fun setOnItemClickListener(clickListener: View.OnClickListener) {
        itemClickListener = clickListener
    }
}
