package com.sollerel.cargoloopandroid

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import classlib.ITicketView
import classlib.IUser
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class HelpDeskTicketActivity : AppCompatActivity(), InfoDialog.InfoDialogListener {

    private lateinit var app: CargoLoop

    private val scope = MainScope()

    private lateinit var ticket: ITicketView

    private var responsibilities = ArrayList<IUser>()
    private var selectedResponsibilities = ArrayList<	Int>()
    private var responsibilitiesDialog: BottomSheetDialog? = null
    private var responsibilitiesView: RecyclerView? = null

	// Orders ticket responsibilities by contact name
	private class ChangeResponsibilitiesComparator : kotlin.Comparator<IUser> {
		override fun compare(p0: IUser?, p1: IUser?): Int {
			return compareValues(p0?.contactName, p1?.contactName)
		}
	}

    private fun changeResponsibilities() {
        // Start with an empty list so the later !! reads of ticket.responsibilities, including
        // those in the dialog listeners, always find a list.
        if (ticket.responsibilities == null) {
            ticket.responsibilities = ArrayList()
        }

        // The sheet and its adapter are built once and reused, so later calls keep the same
        // selection and user lists.
        if (responsibilitiesDialog == null) {
            responsibilitiesDialog = BottomSheetDialog(this)
            val dialog = responsibilitiesDialog!!

            val behavior = dialog.behavior
            behavior.state = BottomSheetBehavior.STATE_EXPANDED

            dialog.setContentView(R.layout.activity_filters)

            val applyButton: Button? = dialog.findViewById<Button>(R.id.applyButton)
            responsibilitiesView = dialog.findViewById<RecyclerView>(R.id.filterView)
            val cancelButton: Button? = dialog.findViewById<Button>(R.id.cancelButton)

            applyButton?.setOnClickListener {
                dialog.dismiss()
                selectedResponsibilities.clear()
                for (i in ticket.responsibilities!!) {
                    selectedResponsibilities.add(i.id!!)
                }
            }

            cancelButton?.setOnClickListener {
                dialog.dismiss()

                // remove deselected responsibilities from ticket
                var i = 0
                // The index advances only when nothing is removed, because removeAt shifts the
                // next element into slot i.
                while (i < ticket.responsibilities!!.size) {
                    if (!selectedResponsibilities.contains(ticket.responsibilities!![i].id)) {
                        ticket.responsibilities!!.removeAt(i)
                    } else {
                        i += 1
                    }
                }

                // add selected remaining responsibilities not already on ticket
                loop@ for (selectedUserId in selectedResponsibilities) {
                    for (ticketUser in ticket.responsibilities!!) {
                        if (ticketUser.id == selectedUserId) {
                            continue@loop
                        }
                    }
                    val ticketUser = responsibilities.find { it.id == selectedUserId }
                    if (ticketUser != null) {
                        // A fresh IUser holding only id and contactName is added, not the entry
                        // from the fetched list.
                        ticket.responsibilities!!.add(IUser().also {
                            it.id = ticketUser.id
                            it.contactName = ticketUser.contactName
                        })
                    }
                }

                findViewById<TextView>(R.id.responsibilityCountLabel).text = "(${ticket.responsibilities!!.size})"
                if (ticket.responsibilities!!.size > 1)
                    ticket.responsibilities!!.sortWith(ChangeResponsibilitiesComparator())
                findViewById<RecyclerView>(R.id.responsibilityView).adapter!!.notifyDataSetChanged()
            }

            val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
            responsibilitiesView!!.addItemDecoration(dividerItemDecoration)

            val adapter = UsersAdapter(responsibilities, selectedResponsibilities, View.OnClickListener { v ->
                val viewHolder = v.tag as UsersAdapter.FiltersItemHolder
                val item = responsibilities[viewHolder.adapterPosition]
                // Users with a null or negative id cannot be toggled.
                if (item.id != null && item.id!! >= 0) {
                    if (selectedResponsibilities.contains(item.id))
                        selectedResponsibilities.remove(item.id)
                    else
                        selectedResponsibilities.add(item.id!!)
                    responsibilitiesView!!.adapter!!.notifyDataSetChanged()
                }
            })
            responsibilitiesView!!.adapter = adapter
        }

        scope.launch {
            // Users are fetched only while the list is empty; a failed or empty fetch leaves it
            // empty, so the next call fetches again.
            if (responsibilities.size == 0) {
                val actionResult = ITicketView.getResponsibilities(app.cookie)
                if (actionResult?.responsibilities != null) {
                    responsibilities.addAll(actionResult.responsibilities!!)
                }
            }

            responsibilitiesView!!.adapter!!.notifyDataSetChanged()
            responsibilitiesDialog!!.show()
        }
    }

    private fun setFollowers(allowEdit: Boolean) {
        if (ticket.followers == null)
            ticket.followers = ArrayList()

        findViewById<TextView>(R.id.followerCountLabel).text = "(${ticket.followers!!.size})"
        if (allowEdit) {
            // Returns as soon as the current user is found, so the "Follow" state below is set
            // only when the user is not a follower. With allowEdit false, only the count is
            // updated.
            for (user in ticket.followers!!) {
                if (user.id == app.user!!.id) {
                    findViewById<TextView>(R.id.notFollowingLabel).visibility = View.GONE
                    findViewById<Button>(R.id.followerButton).text = "Unfollow"
                    return
                }
            }
            findViewById<TextView>(R.id.notFollowingLabel).visibility = View.VISIBLE
            findViewById<Button>(R.id.followerButton).text = "Follow"
        }
    }

	// Orders followers by role, then by contact name
	private class ChangeFollowersComparator : kotlin.Comparator<IUser> {
		/**
		 * compareValues puts a null role or name before any non-null value.
		 */
		override fun compare(p0: IUser?, p1: IUser?): Int {
			return when {
				p0?.role != p1?.role -> compareValues(p0?.role, p1?.role)
				else -> compareValues(p0?.contactName, p1?.contactName)
			}
		}
	}

    private fun changeFollowers() {
        if (ticket.followers == null)
            ticket.followers = ArrayList()

        var found = false
        // Toggles the current user: removes them if present, otherwise adds them.
        var iter = ticket.followers!!.iterator()
        while (iter.hasNext()) {
            val user = iter.next()
            if (user.id == app.user!!.id) {
                ticket.followers!!.remove(user)
                found = true
                // Stop right after removing, because calling next() on this iterator after a
                // direct remove would throw ConcurrentModificationException.
                break
            }
        }

        if (!found) {
            val user = IUser()
            user.id = app.user!!.id
            user.contactName = app.user!!.contactName
	        user.role = app.user!!.role
            ticket.followers!!.add(user)
        }

	    if (ticket.followers!!.size > 1)
		    ticket.followers!!.sortWith(ChangeFollowersComparator())

        val followerView = findViewById<RecyclerView>(R.id.followerView)
        followerView.adapter!!.notifyDataSetChanged()
        setFollowers(true)
    }

    override fun onInfoDialogAction(dialog: DialogFragment) {
	    when (dialog.tag) {
		    "1", "2", "3",  "4" -> {
			    // Tags "2" and "3" finish with RESULT_OK, and "1" and "4" with RESULT_CANCELED.
			    // Any other tag leaves the activity open.
			    setResult(if (dialog.tag == "2" || dialog.tag == "3") Activity.RESULT_OK else Activity.RESULT_CANCELED)
			    finish()
		    }
		    else -> return
	    }
    }

    private fun showNotAccessible(message: String? = null, tag: String? = null) {
        // The default not-accessible text is used only when no message is passed.
        InfoDialog(message, if (message==null) R.string.message_not_accessible else null).show(supportFragmentManager, tag)
    }

    companion object
}
