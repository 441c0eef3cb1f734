/*
 * Shows a list of vehicles in a RecyclerView, one row per entry of the given list.
 * onCreateViewHolder inflates a row and wraps it in a holder that looks up its views once and
 * wires the click listener. onBindViewHolder then fills those views from the vehicle at that
 * position, choosing per row the thumbnail, whether location shows and which hazard icon appears.
 * The click listener is read only when a holder is built, so setOnItemClickListener must run
 * before the list creates its rows.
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

import classlib.IVehicleView

import com.facebook.drawee.view.SimpleDraweeView
import com.sollerel.cargoloopandroid.CargoLoop
import com.sollerel.cargoloopandroid.R

import java.util.ArrayList

/**
 * The list is kept by reference; binding and getItemCount read it directly.
 */
class VehiclesAdapter(context: Context, private val vehicles: ArrayList<IVehicleView>) :
    RecyclerView.Adapter<VehiclesAdapter.VehiclesItemHolder>() {

    private var itemClickListener: View.OnClickListener? = null
    /**
     * Construction throws a ClassCastException unless the application context is a CargoLoop; it
     * supplies the user whose role decides location visibility.
     */
    private val app: CargoLoop = context.applicationContext as CargoLoop

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VehiclesItemHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.activity_vehicles_item, parent, false)
        return VehiclesItemHolder(view)
    }

    override fun onBindViewHolder(holder: VehiclesItemHolder, position: Int) {

        val vehicle = vehicles[position]

        // Thumbnail image
        if (vehicle.thumbnailURL != null) {
            // Both branches set the scale type because recycled rows keep the previous row's
            // setting; with no URL, the photo placeholder is shown centred.
            holder.thumbnailImageView.scaleType = ImageView.ScaleType.FIT_CENTER
            holder.thumbnailImageView.setImageURI(vehicle.thumbnailURL)
        } else {
            holder.thumbnailImageView.scaleType = ImageView.ScaleType.CENTER
            holder.thumbnailImageView.setActualImageResource(R.drawable.ic_photo)
        }

        // Vehicle info
        holder.lotNumberLabel.text = vehicle.lotNumber
        // user must be set before any row binds, or the !! throws. These four roles never see
        // location. Each branch sets both text and visibility for recycled rows.
        if (app.user!!.role == "Client" || app.user!!.role == "Sub-client" ||
            app.user!!.role == "Agent" || app.user!!.role == "Transporter") {
            holder.locationLabel.text = ""
            holder.locationLayout.visibility = View.GONE
        } else {
            holder.locationLabel.text = vehicle.location ?: ""
            holder.locationLayout.visibility = View.VISIBLE
        }
        holder.statusDateLabel.text = vehicle.statusDate ?: ""
        holder.descriptionLabel.text = vehicle.description
        holder.terminalLabel.text =
            vehicle.terminal ?: ""
        holder.statusLabel.text = vehicle.status
        // Only one icon shows, by priority: hazardous beats hybridHydrogen, which beats hybrid, so
        // a vehicle flagged both hazardous and hybrid gets the electric icon.
        if (vehicle.hazardous || vehicle.hybridHydrogen || vehicle.hybrid) {
            if (vehicle.hazardous) {
                holder.hazardousView.setImageResource(R.drawable.ic_hazardous_electric)
            } else if (vehicle.hybridHydrogen) {
                holder.hazardousView.setImageResource(R.drawable.ic_hazardous_hydrogen)
            } else {
                holder.hazardousView.setImageResource(R.drawable.ic_hazardous_hybrid)
            }
            holder.hazardousView.visibility = View.VISIBLE
        } else {
            // Hiding the view clears an icon left over from a recycled row.
            holder.hazardousView.visibility = View.GONE
        }
    }

    override fun getItemCount() = vehicles.size

    fun setOnItemClickListener(clickListener: View.OnClickListener) {
        itemClickListener = clickListener
    }

    inner class VehiclesItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val thumbnailImageView: SimpleDraweeView = itemView.findViewById(R.id.thumbnailImageView)
        val lotNumberLabel: TextView = itemView.findViewById(R.id.lotNumberLabel)
        val locationLayout: ConstraintLayout = itemView.findViewById(R.id.locationLayout)
        val locationLabel: TextView = itemView.findViewById(R.id.locationLabel)
        val statusDateLabel: TextView = itemView.findViewById(R.id.statusDateLabel)
        val descriptionLabel: TextView = itemView.findViewById(R.id.descriptionLabel)
        val terminalLabel: TextView = itemView.findViewById(R.id.terminalLabel)
        val statusLabel: TextView = itemView.findViewById(R.id.statusLabel)
        val hazardousView: ImageView = itemView.findViewById(R.id.hazardousView)

        init {
            // Tagging the row and the thumbnail with the holder lets one shared listener find the
            // clicked row from the view it receives; if itemClickListener is still null here, the
            // row gets no listener.
            itemView.tag = this
            itemView.setOnClickListener(itemClickListener)

            thumbnailImageView.tag = this
            thumbnailImageView.setOnClickListener(itemClickListener)
        }
    }
}
