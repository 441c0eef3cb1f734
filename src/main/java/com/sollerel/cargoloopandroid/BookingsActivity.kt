/*
 * Lists drayage bookings for the tab held in app.bookingsTab. The keyword and filter choices are
 * kept on the application object, so they persist beyond this activity. Every change of tab,
 * keyword or filter ends in getBookings, which saves the keyword, relabels the tabs and filter
 * buttons, and queries IBooking.getView. saveBooking sends one booking change through
 * IBooking.save and replaces that booking's row. Both then call getCounters with the statuses of
 * all three tabs, and dialogs answer through the listener methods, whose fragment tags identify
 * the question.
 */
package com.sollerel.cargoloopandroid

import adapters.BookingsAdapter
import adapters.BookingsFiltersAdapter
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import classlib.IBooking
import classlib.IBookingFilter
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Drayage bookings in three tabs: Pickup, Return and Complete (app.bookingsTab "P", "R", "C"). Each tab keeps its own
 * keyword and statuses; the terminals are shared and the Complete tab adds a date filter. Drivers reserve bookings from
 * the row's status button and edit them in BookingDialog and BookingNotesDialog; other users only view them.
 */
class BookingsActivity : AppCompatActivity(),
    InfoDialog.InfoDialogListener,
    ConfirmDialog.ConfirmDialogListener,
    DateDialog.DateDialogListener,
    BookingDialog.BookingDialogListener,
    BookingNotesDialog.BookingNotesDialogListener {

    /**
     * Fragment tags; the dialog callbacks switch on them to tell the answers apart.
     */
    companion object {
        private const val TAG_NOT_ACCESSIBLE = "1"
        private const val TAG_BOOKING = "2"
        private const val TAG_RESERVE = "3"
        private const val TAG_UNRESERVE = "4"
        /**
         * The Custom date range is asked in two dialogs in a row: TAG_DATE_FROM, then TAG_DATE_TO.
         */
        private const val TAG_DATE_FROM = "5"
        private const val TAG_DATE_TO = "6"
    }

    lateinit var app: CargoLoop
    private val scope = MainScope()
    /**
     * This same list object is given to BookingsAdapter and is only cleared and refilled, so the
     * adapter always sees the current rows.
     */
    private val bookings = ArrayList<IBooking>()
    /**
     * The position of the last tapped row; saveBooking acts on this row when a dialog answers.
     */
    private var bookingIndex = 0
    /**
     * Only the role "Drayage Transporter" counts as a driver.
     */
    private var isDriver = false
    /**
     * Numbers each getBookings request, so a reply can check whether it is still the newest.
     */
    private var loadCount = 0
    /**
     * The "All" entry with code "" comes first; the terminals are appended after it.
     */
    private val terminalsFilter = arrayListOf(IBookingFilter("", "All Terminals"))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bookings)

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        // The progress fragment starts hidden and is shown only while a request runs.
        supportFragmentManager.beginTransaction().hide(supportFragmentManager.findFragmentById(R.id.progressFragment)!!).commit() //hiding progress

        app = applicationContext as CargoLoop
        // Requires a logged-in user; app.user is dereferenced with !!.
        isDriver = app.user!!.role == "Drayage Transporter"

        // Terminal filter codes are the terminal ids. With no terminal chosen yet, the user's default filter applies.
        for (terminal in app.getTerminals(false)) {
            terminalsFilter.add(IBookingFilter(terminal.id.toString(), terminal.name))
        }
        // The default replaces only the exact "All" choice [""], so a terminal choice the user
        // made earlier is kept. A default of "3,7" becomes ["3", "7"].
        if (app.bookingsSelectedTerminals == arrayListOf("") && !app.user!!.bookingDefaultTerminalFilter.isNullOrBlank()) {
            app.bookingsSelectedTerminals.clear()
            app.bookingsSelectedTerminals.addAll(app.user!!.bookingDefaultTerminalFilter!!.split(","))
        }

        findViewById<ImageView>(R.id.homeButton).setOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.pickupTabButton).setOnClickListener { changeTab("P") }
        findViewById<Button>(R.id.returnTabButton).setOnClickListener { changeTab("R") }
        findViewById<Button>(R.id.completeTabButton).setOnClickListener { changeTab("C") }

        findViewById<EditText>(R.id.searchText).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                getBookings()
                return@setOnEditorActionListener true
            }
            false
        }
        findViewById<Button>(R.id.statusFilterButton).setOnClickListener {
            changeFilter(statusesFilter(app.bookingsTab), selectedStatuses(app.bookingsTab), true) { getBookings() }
        }
        findViewById<Button>(R.id.terminalFilterButton).setOnClickListener {
            changeFilter(terminalsFilter, app.bookingsSelectedTerminals, true) { getBookings() }
        }
        findViewById<Button>(R.id.dateFilterButton).setOnClickListener {
            // Single choice, so the list holds one code and is read at index 0.
            changeFilter(IBooking.datesFilter, app.bookingsCompleteSelectedDates, false) {
                // Custom asks for the first and then the last day; either may be cleared.
                if (app.bookingsCompleteSelectedDates[0] == "Custom") {
                    DateDialog(app.bookingCompleteSelectedDateCustomFrom, null, true).show(supportFragmentManager, TAG_DATE_FROM)
                } else {
                    getBookings()
                }
            }
        }

        val bookingsView = findViewById<RecyclerView>(R.id.bookingsView)
        bookingsView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        bookingsView.adapter = BookingsAdapter(bookings, bookingsOnClickListener)

        // Must run before getBookings, because getBookings reads this field and stores it as the
        // tab's keyword; an empty field would otherwise erase the saved keyword.
        findViewById<EditText>(R.id.searchText).setText(keyword())
        getBookings()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels pending requests, so late replies do not touch views that are gone.
        scope.cancel()
    }

    /**
     * Any tab other than "R" and "C" falls back to Pickup.
     */
    private fun statusesFilter(tab: String): ArrayList<IBookingFilter> = when (tab) {
        "R" -> IBooking.returnStatusesFilter
        "C" -> IBooking.completeStatusesFilter
        else -> IBooking.pickupStatusesFilter
    }

    private fun selectedStatuses(tab: String): ArrayList<String> = when (tab) {
        "R" -> app.bookingsReturnSelectedStatuses
        "C" -> app.bookingsCompleteSelectedStatuses
        else -> app.bookingsPickupSelectedStatuses
    }

    private fun keyword(): String = when (app.bookingsTab) {
        "R" -> app.bookingsReturnKeyword
        "C" -> app.bookingsCompleteKeyword
        else -> app.bookingsPickupKeyword
    }

    /**
     * The tab's chosen status codes joined with commas. "All" sends every status of the tab, so the server can tell the
     * tabs apart.
     */
    private fun statuses(tab: String): String {
        val selected = selectedStatuses(tab)
        // For a tab list of ["", "A", "B"], a selection of [""] gives "A,B" and a selection of
        // ["B"] gives "B".
        return if (selected.contains("")) statusesFilter(tab).filter { it.code != "" }.joinToString(",") { it.code }
        else selected.joinToString(",")
    }

    /**
     * Names follow the list's order, not the order of selection, so a selection of ["B", "A"]
     * shows "A, B".
     */
    private fun names(items: ArrayList<IBookingFilter>, selected: ArrayList<String>): String =
        items.filter { selected.contains(it.code) }.joinToString(", ") { it.name }

    private fun changeTab(tab: String) {
        // Set first so that keyword() returns the new tab's keyword.
        app.bookingsTab = tab
        findViewById<EditText>(R.id.searchText).setText(keyword())
        // The old tab's rows are cleared at once, so they do not show while the new tab loads.
        bookings.clear()
        findViewById<RecyclerView>(R.id.bookingsView).adapter!!.notifyDataSetChanged()
        getBookings()
    }

    /**
     * Shows a filter sheet on a copy of selected; Select copies the choice back and calls onSelect. "All" (code "")
     * and a single-choice list keep one code; otherwise a tap toggles the code.
     */
    private fun changeFilter(items: ArrayList<IBookingFilter>, selected: ArrayList<String>, multiple: Boolean, onSelect: () -> Unit) {
        // Taps change only this copy, so Cancel, or dismissing the sheet, leaves the saved choice
        // as it was.
        val pending = ArrayList(selected)
        val dialog = BottomSheetDialog(this)
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        dialog.setContentView(R.layout.activity_filters)

        val filterView = dialog.findViewById<RecyclerView>(R.id.filterView)!!
        filterView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        filterView.adapter = BookingsFiltersAdapter(items, pending, View.OnClickListener { v ->
            val code = items[(v.tag as BookingsFiltersAdapter.FiltersItemHolder).adapterPosition].code
            // Picking "All", or any code in a single-choice list, replaces the whole choice.
            if (code == "" || !multiple) {
                pending.clear()
                pending.add(code)
            } else {
                // Toggling from [""] and tapping "A" gives ["A"]; tapping "A" again empties the
                // list, which falls back to [""].
                pending.remove("")
                if (!pending.remove(code)) pending.add(code)
                if (pending.isEmpty()) pending.add("")
            }
            // One tap can change several checks, so every row is redrawn.
            filterView.adapter!!.notifyDataSetChanged()
        })

        dialog.findViewById<Button>(R.id.cancelButton)?.setOnClickListener {
            dialog.dismiss()
        }
        dialog.findViewById<Button>(R.id.selectButton)?.setOnClickListener {
            dialog.dismiss()
            // Updated in place, because the list belongs to the application object that the other
            // screens read.
            selected.clear()
            selected.addAll(pending)
            onSelect()
        }
        dialog.show()
    }

    private fun getBookings() {
        val tab = app.bookingsTab
        // The trimmed keyword is saved for the tab before the request is sent.
        val keyword = findViewById<EditText>(R.id.searchText).text.trim().toString()
        when (tab) {
            "R" -> app.bookingsReturnKeyword = keyword
            "C" -> app.bookingsCompleteKeyword = keyword
            else -> app.bookingsPickupKeyword = keyword
        }

        // The tabs and filter buttons show the current choice.
        findViewById<Button>(R.id.pickupTabButton).alpha = if (tab == "P") 1.0f else 0.5f
        findViewById<Button>(R.id.returnTabButton).alpha = if (tab == "R") 1.0f else 0.5f
        findViewById<Button>(R.id.completeTabButton).alpha = if (tab == "C") 1.0f else 0.5f
        findViewById<Button>(R.id.statusFilterButton).text = names(statusesFilter(tab), selectedStatuses(tab)) + " >"
        findViewById<Button>(R.id.terminalFilterButton).text = names(terminalsFilter, app.bookingsSelectedTerminals) + " >"
        // Only the first date code is used, because the date filter holds a single choice.
        val date = app.bookingsCompleteSelectedDates[0]
        val dateFrom = if (date == "Custom") app.bookingCompleteSelectedDateCustomFrom else ""
        val dateTo = if (date == "Custom") app.bookingCompleteSelectedDateCustomTo else ""
        findViewById<Button>(R.id.dateFilterButton).text =
            if (date == "Custom") "$dateFrom - $dateTo >" else names(IBooking.datesFilter, app.bookingsCompleteSelectedDates) + " >"
        findViewById<Button>(R.id.dateFilterButton).visibility = if (tab == "C") View.VISIBLE else View.GONE

        // Terminal ids are joined, so ["3", "7"] becomes "3,7" and [""] becomes "".
        val terminal = app.bookingsSelectedTerminals.joinToString(",")
        // Only the last request's answer is shown; an earlier one still on its way is dropped.
        val load = ++loadCount
        scope.launch {
            findViewById<TextView>(R.id.progressLabel).text = "Loading ..."
            supportFragmentManager.beginTransaction().show(supportFragmentManager.findFragmentById(R.id.progressFragment)!!)
                .commit() //calling progress

            // The three date arguments are sent only for the Complete tab; Pickup and Return send
            // empty strings.
            val result = IBooking.getView(keyword, statuses(tab), if (tab == "C") date else "",
                if (tab == "C") dateFrom else "", if (tab == "C") dateTo else "", tab == "C", terminal, app.cookie)

            supportFragmentManager.beginTransaction().hide(supportFragmentManager.findFragmentById(R.id.progressFragment)!!)
                .commit() //hiding progress

            // A stale reply returns early, so it skips the dialog, the list update and
            // getCounters.
            if (load != loadCount) {
                return@launch
            } else if (result == null) {
                //unable to communicate with server
                val dialog = InfoDialog(null, R.string.message_not_accessible)
                dialog.show(supportFragmentManager, TAG_NOT_ACCESSIBLE)
            } else if (!result.logged) {
                // A reply with logged false clears the user and closes the screen.
                app.user = null
                finish()
                return@launch
            } else {
                bookings.clear()
                bookings.addAll(result.bookings)
                findViewById<RecyclerView>(R.id.bookingsView).adapter!!.notifyDataSetChanged()
            }
            // Called after a failed reply too, so the counters refresh whenever the reply is
            // current and the user is still logged in.
            getCounters(statuses("P"), statuses("R"), statuses("C"), date, dateFrom, dateTo, terminal,
                this@BookingsActivity, "Pickup", "Return", "Complete")
        }
    }

    private fun saveBooking(reserve: Boolean?, containerNumber: String?, date: String?, chassis: String?, notes: String?) {
        // The index and booking are taken now, because another tap can change bookingIndex before
        // the reply arrives.
        val index = bookingIndex
        val booking = bookings[index]
        scope.launch {
            findViewById<TextView>(R.id.progressLabel).text = "Saving ..."
            supportFragmentManager.beginTransaction().show(supportFragmentManager.findFragmentById(R.id.progressFragment)!!)
                .commit() //calling progress

            // Each caller fills only its own fields and passes null for the rest: BookingDialog
            // sends container, date and chassis, BookingNotesDialog sends notes, and the confirm
            // answers send only reserve.
            val result = IBooking.save(booking.id!!, booking.status, reserve, containerNumber, date, chassis, notes, app.cookie)

            supportFragmentManager.beginTransaction().hide(supportFragmentManager.findFragmentById(R.id.progressFragment)!!)
                .commit() //hiding progress

            if (result == null) {
                //unable to communicate with server
                val dialog = InfoDialog(null, R.string.message_not_accessible)
                dialog.show(supportFragmentManager, null)
            } else if (!result.logged) {
                app.user = null
                finish()
            } else {
                if (result.message != null) {
                    val dialog = InfoDialog(result.message)
                    dialog.show(supportFragmentManager, null)
                }
                // The row shows the booking as the server now holds it.
                if (result.booking.id != null && index < bookings.size && bookings[index] === booking) {
                    bookings[index] = result.booking
                    findViewById<RecyclerView>(R.id.bookingsView).adapter!!.notifyItemChanged(index)
                }
                // The counters are recomputed with the current filters, using the Custom range
                // only when Custom is chosen.
                val completeDate = app.bookingsCompleteSelectedDates[0]
                getCounters(statuses("P"), statuses("R"), statuses("C"), completeDate,
                    if (completeDate == "Custom") app.bookingCompleteSelectedDateCustomFrom else "",
                    if (completeDate == "Custom") app.bookingCompleteSelectedDateCustomTo else "",
                    app.bookingsSelectedTerminals.joinToString(","), this@BookingsActivity, "Pickup", "Return", "Complete")
            }
        }
    }

    /**
     * A row opens BookingDialog, the notes cell BookingNotesDialog. A driver's tap on the status button asks to reserve
     * an available booking or to release a reserved one.
     */
    private val bookingsOnClickListener = View.OnClickListener { v ->
        val holder = v.tag as BookingsAdapter.BookingsItemHolder
        bookingIndex = holder.adapterPosition
        val booking = bookings[bookingIndex]

        // Tells the tapped view apart by comparing it with the holder's notes cell and status
        // button; anything else is the row itself.
        when (v) {
            holder.notesValue -> {
                BookingNotesDialog(booking, isDriver).show(supportFragmentManager, null)
            }
            holder.statusButton -> {
                // Only drivers act here, and only on these four statuses; any other tap on the
                // status button does nothing.
                if (isDriver && (booking.status == "ReadyPickUp" || booking.status == "ReadyReturn")) {
                    ConfirmDialog("Do you want to reserve the booking?").show(supportFragmentManager, TAG_RESERVE)
                } else if (isDriver && (booking.status == "ReservedPickUp" || booking.status == "ReservedReturn")) {
                    ConfirmDialog("Do you want to cancel the reservation?").show(supportFragmentManager, TAG_UNRESERVE)
                }
            }
            else -> {
                BookingDialog(booking, isDriver).show(supportFragmentManager, TAG_BOOKING)
            }
        }
    }

    override fun onBookingDialogAction(dialog: DialogFragment, containerNumber: String?, date: String?, chassis: String?) {
        saveBooking(null, containerNumber, date, chassis, null)
    }

    override fun onBookingNotesDialogAction(dialog: DialogFragment, notes: String) {
        saveBooking(null, null, null, null, notes)
    }

    override fun onConfirmDialogAction(dialog: DialogFragment, confirm: Boolean) {
        // A "No" answer to any question does nothing.
        if (!confirm) return
        when (dialog.tag) {
            // BookingDialog asks through this activity before it deletes the image it holds.
            BookingDialog.TAG_DELETE_IMAGE -> {
                (supportFragmentManager.findFragmentByTag(TAG_BOOKING) as BookingDialog).deleteImage()
            }
            TAG_RESERVE -> saveBooking(true, null, null, null, null)
            TAG_UNRESERVE -> saveBooking(false, null, null, null, null)
        }
    }

    override fun onDateDialogAction(dialog: DialogFragment, dateString: String) {
        when (dialog.tag) {
            TAG_DATE_FROM -> {
                app.bookingCompleteSelectedDateCustomFrom = dateString
                // The chosen first day becomes the To dialog's earliest date.
                DateDialog(app.bookingCompleteSelectedDateCustomTo, dateString, true).show(supportFragmentManager, TAG_DATE_TO)
            }
            TAG_DATE_TO -> {
                app.bookingCompleteSelectedDateCustomTo = dateString
                // The list reloads only after both days have been answered.
                getBookings()
            }
        }
    }

    override fun onInfoDialogAction(dialog: DialogFragment) {
        when (dialog.tag) {
            TAG_NOT_ACCESSIBLE -> {
                // After a failed load the rows are cleared, so an out-of-date list is not left on
                // screen.
                bookings.clear()
                findViewById<RecyclerView>(R.id.bookingsView).adapter!!.notifyDataSetChanged()
            }
        }
    }
}
