package com.sollerel.cargoloopandroid

import adapters.HelpDeskFiltersPrioritiesAdapter
import adapters.HelpDeskFiltersRatingsAdapter
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import classlib.IHelpDeskPriority
import classlib.IHelpDeskRating
import classlib.ITicketView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class HelpDeskTicketActivity : AppCompatActivity(), InfoDialog.InfoDialogListener {

    lateinit var app : CargoLoop

    private  var prioritiesDialog : BottomSheetDialog? = null
    private var prioritiesView: RecyclerView? = null
    private var ratingsDialog : BottomSheetDialog? = null
    private var ratingsView: RecyclerView? = null

    private lateinit var ticket : ITicketView

    private val scope = MainScope()
    private var priorities = ArrayList<IHelpDeskPriority>()
    private var selectedPriorities = ArrayList<String>()
    private var ratings = ArrayList<IHelpDeskRating>()
    private var selectedRatings = ArrayList<String>()

    private fun changePriority() {
        // The sheet and its adapter are built once and reused; later calls only refresh and show
        // it.
        if (prioritiesDialog == null) {
            prioritiesDialog = BottomSheetDialog(this)
            prioritiesDialog!!.behavior.state = BottomSheetBehavior.STATE_EXPANDED
            prioritiesDialog!!.setContentView(R.layout.activity_filters)
            val cancelButton = prioritiesDialog!!.findViewById<Button>(R.id.filterCancel)
            prioritiesView = prioritiesDialog!!.findViewById(R.id.filterView)
            val saveButton = prioritiesDialog!!.findViewById<Button>(R.id.filterSave)

            cancelButton?.setOnClickListener {
                prioritiesDialog!!.dismiss()
                // Cancel puts the saved priority back so the next opening shows it rather than the
                // discarded choice. selectedPriorities must already hold one element, or indexing
                // 0 throws.
                selectedPriorities[0] = ticket.priority
            }
            saveButton?.setOnClickListener {
                prioritiesDialog!!.dismiss()
                ticket.priority = selectedPriorities[0]
                setPriority()
            }
            prioritiesView!!.addItemDecoration(
                DividerItemDecoration(
                    this,
                    DividerItemDecoration.VERTICAL
                )
            )
            val adapter = HelpDeskFiltersPrioritiesAdapter(priorities, selectedPriorities) {
                // Each row's view carries its holder as the tag, and that holder's position
                // indexes priorities.
                val holder = it.tag as HelpDeskFiltersPrioritiesAdapter.FiltersItemHolder
                val priority = priorities[holder.adapterPosition]
                // Only element 0 is used, so selection is single-choice.
                selectedPriorities[0] = priority.code
                prioritiesView!!.adapter!!.notifyDataSetChanged()
            }
            prioritiesView!!.adapter = adapter

        }
        // Refreshes on every opening because the selection may have changed while the sheet was
        // hidden.
        prioritiesView!!.adapter!!.notifyDataSetChanged()
        prioritiesDialog!!.show()
    }

    private fun setRating() {
        scope.launch {
            // Ratings are fetched only while the list is empty, so an empty result is fetched
            // again on the next call.
            if (ratings.size == 0) {
                ratings.addAll(app.getHelpDeskRatings())
            }
            // If no rating matches the ticket's code, the label and image stay as they were.
            for (rating in ratings) {
                if (rating.code != ticket.rating )
                    continue
                val ratingLabel = findViewById<TextView>(R.id.ratingLabel)
                ratingLabel.text = rating.name.uppercase()
                val ratingImage = findViewById<ImageView>(R.id.ratingImage)
                when (ticket.rating) {
                    "G" -> {
                        ratingImage.visibility = View.VISIBLE
                        ratingImage.setImageResource(R.drawable.ic_good_face)
                    }
                    "N" -> {
                        ratingImage.visibility = View.VISIBLE
                        ratingImage.setImageResource(R.drawable.ic_neutral_face)
                    }
                    "B" -> {
                        ratingImage.visibility = View.VISIBLE
                        ratingImage.setImageResource(R.drawable.ic_bad_face)
                    }
                    else -> {
                        ratingImage.visibility = View.GONE
                    }
                }
                break
            }
        }
    }

    private fun changeRating() {
        if (ratingsDialog == null) {
            ratingsDialog = BottomSheetDialog(this)
            ratingsDialog!!.behavior.state = BottomSheetBehavior.STATE_EXPANDED
            ratingsDialog!!.setContentView(R.layout.activity_filters)
            val cancelButton = ratingsDialog!!.findViewById<Button>(R.id.filterCancel)
            ratingsView = ratingsDialog!!.findViewById(R.id.filterView)
            val saveButton = ratingsDialog!!.findViewById<Button>(R.id.filterSave)
            cancelButton?.setOnClickListener {
                ratingsDialog!!.dismiss()
                // Restore the selection to the ticket's current rating
                selectedRatings.clear()
                // A ticket without a rating leaves the selection empty rather than holding a null.
                if (ticket.rating != null)
                    selectedRatings.add(ticket.rating!!)
            }
            saveButton?.setOnClickListener {
                ratingsDialog!!.dismiss()
                // Saving does nothing when nothing is selected or the code is not among the loaded
                // ratings.
                if (selectedRatings.size != 0) {
                    val foundRating = ratings.firstOrNull { it.code == selectedRatings[0] }
                    if (foundRating != null) {
                        ticket.rating = foundRating.code
                        setRating()
                    }
                }
            }
            ratingsView!!.addItemDecoration(
                DividerItemDecoration(
                    this,
                    DividerItemDecoration.VERTICAL
                )
            )
            val adapter = HelpDeskFiltersRatingsAdapter(ratings, selectedRatings) {
                val holder = it.tag as HelpDeskFiltersRatingsAdapter.FiltersItemHolder
                val rating = ratings[holder.adapterPosition]
                // The list starts empty for an unrated ticket, so the first pick adds and later
                // picks replace, keeping at most one element.
                if (selectedRatings.size != 0)
                    selectedRatings[0] = rating.code
                else
                    selectedRatings.add(rating.code)
                ratingsView!!.adapter!!.notifyDataSetChanged()
            }
            ratingsView?.adapter = adapter

        }
        // Showing waits inside the coroutine so the list is loaded before the sheet appears.
        scope.launch {
            if (ratings.size == 0) {
                ratings.addAll(app.getHelpDeskRatings())
            }
            ratingsView!!.adapter!!.notifyDataSetChanged()
            ratingsDialog!!.show()
        }
    }
}
