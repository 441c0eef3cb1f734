package com.sollerel.cargoloopandroid

import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import classlib.IHelpDeskConnection
import classlib.IUser

class HelpDeskTicketActivity : AppCompatActivity(), InfoDialog.InfoDialogListener  {

    companion object

    lateinit var app: CargoLoop

    private var connection: IHelpDeskConnection? = null

    private fun navigateNotLogged() {
        // The user is cleared before navigating, so the root screen sees a logged-out state.
        app.user = null
        app.navigateToRoot(this)
    }

    private fun hideKeyboard(view: View) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        // Focus is cleared before the window token is used. If the service cast fails, the
        // keyboard is simply left as is.
        view.clearFocus()
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            val v = currentFocus
            if (v is EditText) {
                val outRect = Rect()
                v.getGlobalVisibleRect(outRect)
                // Only a release outside the focused field's visible bounds hides the keyboard, so
                // taps inside the field keep it open. The touch's raw screen position is compared
                // with the field's global visible rect.
                if (!outRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    hideKeyboard(v)
                }
            }
        }
        // The event is always passed on, so the tap still reaches its target after the keyboard is
        // hidden.
        return super.dispatchTouchEvent(event)
    }

    /**
     * This lists help-desk connections of types C, B and V, and marks those also found in
     * selectedItems.
     */
    private class ConnectionsAdapter(private val items: ArrayList<IHelpDeskConnection>, private val selectedItems: ArrayList<IHelpDeskConnection>, private val itemClickListener: View.OnClickListener) : RecyclerView.Adapter<HelpDeskTicketActivity.ConnectionsAdapter.FiltersItemHolder>() {

        // holds the view for each item
        inner class FiltersItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val col1Label: TextView
            val col2Label: TextView
            val col3Label: TextView
            val col4Label: TextView
            val col5Label: TextView
            val clickLabel: TextView
            val checkView: ImageView

            init {
                col1Label = itemView.findViewById(R.id.col1Label)
                col2Label = itemView.findViewById(R.id.col2Label)
                col3Label = itemView.findViewById(R.id.col3Label)
                col4Label = itemView.findViewById(R.id.col4Label)
                col5Label = itemView.findViewById(R.id.col5Label)
                clickLabel = itemView.findViewById(R.id.clickLabel)
                checkView = itemView.findViewById(R.id.checkView)
                // The holder is stored in the tag so the shared click listener can get back to the
                // row it was given.
                itemView.tag = this
                itemView.setOnClickListener(itemClickListener)
            }
        }

        // creates a view holder to represent an item to the recycler
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HelpDeskTicketActivity.ConnectionsAdapter.FiltersItemHolder {
            // inflate a layout from our xml
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.activity_helpdesk_connections_item, parent, false)
            return FiltersItemHolder(itemView)
        }

        // set the data in items
        override fun onBindViewHolder(holder: HelpDeskTicketActivity.ConnectionsAdapter.FiltersItemHolder, position: Int) {
            val item = items.get(position)
            // Rows are recycled, so each branch sets the visibility of all five labels. Unknown
            // types hide them all.
            when (item.objectType) {
                "C" -> {
                    holder.col1Label.text = "Booking#: " + item.col1
                    holder.col2Label.text = "Container#: " + item.col2
                    holder.col3Label.text = item.col3
                    holder.col4Label.text = item.col4
                    holder.col5Label.text = "Arrival: " + item.col5
                    holder.col1Label.setVisibility(View.VISIBLE)
                    holder.col2Label.setVisibility(View.VISIBLE)
                    holder.col3Label.setVisibility(View.VISIBLE)
                    holder.col4Label.setVisibility(View.VISIBLE)
                    holder.col5Label.setVisibility(View.VISIBLE)
                }
                "B" -> {
                    holder.col1Label.text = item.col1
                    holder.col2Label.text = "Tracking#: " + item.col2
                    holder.col3Label.text = item.col4
                    holder.col1Label.setVisibility(View.VISIBLE)
                    holder.col2Label.setVisibility(View.VISIBLE)
                    holder.col3Label.setVisibility(View.VISIBLE)
                    holder.col4Label.setVisibility(View.GONE)
                    holder.col5Label.setVisibility(View.GONE)
                }
                "V" -> {
                    holder.col1Label.text = item.col1
                    holder.col2Label.text = "Lot#: " + item.col2
                    holder.col3Label.text = "VIN#: " + item.col3
                    holder.col4Label.text = item.col4
                    holder.col5Label.text = item.col5
                    holder.col1Label.setVisibility(View.VISIBLE)
                    holder.col2Label.setVisibility(View.VISIBLE)
                    holder.col3Label.setVisibility(View.VISIBLE)
                    holder.col4Label.setVisibility(View.VISIBLE)
                    holder.col5Label.setVisibility(View.VISIBLE)
                }
                else -> {
                    holder.col1Label.setVisibility(View.GONE)
                    holder.col2Label.setVisibility(View.GONE)
                    holder.col3Label.setVisibility(View.GONE)
                    holder.col4Label.setVisibility(View.GONE)
                    holder.col5Label.setVisibility(View.GONE)
                }
            }
            // Once anything is selected, every row's clickLabel turns INVISIBLE and keeps its
            // space. Only matching rows show the check.
            if (selectedItems.size != 0) {
                var bChecked = false
                for (c in selectedItems) {
                    // A row counts as selected only when both objectType and id match, so equal
                    // ids under different types stay unchecked.
                    if ((c.objectType == item.objectType) && (c.id == item.id)) {
                        bChecked = true
                        break
                    }
                }
                if (bChecked) {
                    holder.clickLabel.setVisibility(View.INVISIBLE)
                    holder.checkView.setVisibility(View.VISIBLE)
                }
                else {
                    holder.clickLabel.setVisibility(View.INVISIBLE)
                    holder.checkView.setVisibility(View.GONE)
                }
            }
            else {
                holder.clickLabel.setVisibility(View.VISIBLE)
                holder.checkView.setVisibility(View.GONE)
            }
        }

        // return the total amount of items
        override fun getItemCount(): Int {
            return items.size
        }

    }

    /**
     * This lists users with an optional check mark per id in selectedItems. Each row is clickable
     * only when a listener is given.
     */
    private class UsersAdapter(private val items: ArrayList<IUser>, private val selectedItems: ArrayList<Int>? = null, private var itemClickListener: View.OnClickListener? = null) : RecyclerView.Adapter<HelpDeskTicketActivity.UsersAdapter.FiltersItemHolder>() {

        // holds the view for each item
        inner class FiltersItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val nameLabel: TextView
            val checkView: ImageView

            init {
                nameLabel = itemView.findViewById(R.id.nameLabel)
                checkView = itemView.findViewById(R.id.checkView)
                itemView.tag = this
                // Without a listener, rows are not made clickable.
                if (itemClickListener != null)
                    itemView.setOnClickListener(itemClickListener)
            }
        }

        // creates a view holder to represent an item to the recycler
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HelpDeskTicketActivity.UsersAdapter.FiltersItemHolder {
            // inflate a layout from our xml
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.activity_filters_item, parent, false)
            return FiltersItemHolder(itemView)
        }

        // set the data in items
        override fun onBindViewHolder(holder: HelpDeskTicketActivity.UsersAdapter.FiltersItemHolder, position: Int) {
            val item = items.get(position)
            // Typeface and gravity are reset first because a recycled holder may still be bold or
            // centered from an earlier row.
            holder.nameLabel.setTypeface(Typeface.DEFAULT)
            holder.nameLabel.gravity = Gravity.LEFT
            if (item.role.isNullOrBlank()) {
                holder.nameLabel.text = item.contactName
                // This throws if id is null for a row with a blank role. Negative ids are bold,
                // and -2 is also centered.
                if (item.id!! < 0) {
                    holder.nameLabel.typeface = Typeface.DEFAULT_BOLD
                    if (item.id!! == -2)
                        holder.nameLabel.gravity = Gravity.CENTER
                }
            }
            else {
                holder.nameLabel.text = item.contactName + " (" + item.role + ")"
            }
            // With no selection list, checkView's visibility is never set and stays as inflated.
            if (selectedItems != null) {
                if (selectedItems.contains(item.id))
                    holder.checkView.setVisibility(View.VISIBLE)
                else
                    holder.checkView.setVisibility(View.INVISIBLE)
            }
        }

        // return the total amount of items
        override fun getItemCount(): Int {
            return items.size
        }

    }
}
