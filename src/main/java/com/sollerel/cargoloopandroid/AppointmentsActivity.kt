/*
 * Shows a scrolling appointment calendar that covers the previous, current and next month, and
 * opens a day's detail screen when a day cell is tapped. drawCalendar rebuilds the shared
 * calendarItems list in place on every onStart. A coroutine on MainScope then fetches the dates
 * that have appointments for the chosen terminal and marks the matching cells before notifying the
 * grid adapter. The terminal comes either from the user's preferred port at creation or from the
 * bottom-sheet picker in changeTerminal, which stores it in terminalID and redraws. Scope children
 * are cancelled before each fetch, and the whole scope is cancelled on destroy.
 */
package com.sollerel.cargoloopandroid

import adapters.AppointmentsAdapter
import adapters.TerminalsAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.AdapterView.OnItemClickListener
import android.widget.Button
import android.widget.GridView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import classlib.IAppointmentView
import classlib.ITerminal
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

class AppointmentsActivity : AppCompatActivity() {
    /**
     * Cast from applicationContext in onCreate, and every later method relies on it being set
     * there first.
     */
    private lateinit var app: CargoLoop

    private val scope = MainScope()

    /**
     * The same list instance is handed to AppointmentsAdapter, so drawCalendar clears and refills
     * it in place. Assigning a new list here would leave the grid showing the old one.
     */
    private var calendarItems: ArrayList<AppointmentCalendarItem> = ArrayList<AppointmentCalendarItem>()
    private var terminals = ArrayList<ITerminal>()
    /**
     * Holds at most one id, because the picker resets it on each tap; it is shared with
     * TerminalsAdapter to mark the chosen row.
     */
    private val selectedTerminals = ArrayList<Int>()

    /**
     * Built on the first changeTerminal call and reused afterwards.
     */
    private var terminalDialog: BottomSheetDialog? = null
    /**
     * Null means no terminal filter; the value is passed both to the count request and to the
     * detail screen.
     */
    private var terminalID: Int? = null
    private var terminalsView: RecyclerView? = null

    /**
     * Registered as a property initializer so the launcher exists before the activity starts; the
     * grant result is ignored.
     */
    private val requestNotificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* no-op */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_appointments)
        app = applicationContext as CargoLoop

        findViewById<Button>(R.id.backButton).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.terminalButton).setOnClickListener {
            changeTerminal()
        }

        // Must be loaded before the preferred-port lookup below and before the picker adapter is
        // built, since both read from it.
        terminals = app.getTerminals(false)

        // Only users with filter access see the terminal button, and for all others terminalID
        // stays null. If prefPort matches no terminal, the button keeps its layout text and no
        // filter is set.
        if (app.user != null && app.user!!.hasAccessToAppointmentsFilter) {
            if (app.user!!.prefPort != null) {
                for (terminal in terminals) {
                    if (terminal.id == app.user!!.prefPort) {
                        selectedTerminals.add(terminal.id!!)
                        terminalID = terminal.id
                        findViewById<Button>(R.id.terminalButton).text = "${terminal.name} >"
                        break
                    }
                }
            }
            findViewById<Button>(R.id.terminalButton).visibility = View.VISIBLE
        }
        else {
            findViewById<Button>(R.id.terminalButton).visibility = View.GONE
        }

        // Taps do nothing without a device token, and only day cells open details. Month labels
        // and blanks have a null dateValue, so the isDay check also guards the !! below.
        findViewById<GridView>(R.id.calendarView).onItemClickListener =
            OnItemClickListener { _, _, position, _ ->
                if (app.deviceToken != null) {
                    val ci : AppointmentCalendarItem = calendarItems[position]

                    if (ci.isDay) {
                        val intent = Intent(this, AppointmentsDetailActivity::class.java)
                        // Sent as epoch milliseconds, which is the local midnight of the tapped
                        // day.
                        intent.putExtra("SelectedDate", ci.dateValue!!.time)
                        intent.putExtra("TerminalID", terminalID as Serializable?)
                        startActivity(intent)
                    }
                }
            }

        val calAdapter = AppointmentsAdapter(this, calendarItems)
        findViewById<GridView>(R.id.calendarView).adapter = calAdapter

        requestNotificationPermission()
    }

    override fun onStart() {
        super.onStart()

        // Redrawn on every start, so flags refresh after returning from the detail screen.
        drawCalendar()
    }

    private fun drawCalendar() {
        calendarItems.clear()

        val ca = Calendar.getInstance(Locale.US)
        ca.time = Date()
        val currYear = ca.get(Calendar.YEAR)
        val currMonth = ca.get(Calendar.MONTH)
        val currDay = ca.get(Calendar.DATE)

        // Shows the previous, current and next month
        val startDate : Calendar = Calendar.getInstance(Locale.US)
        // clear() zeroes the time fields, so the start is local midnight, and every later cell
        // date is this value plus whole days. If today is the 15th of month M, the start is the
        // 1st of month M-1.
        startDate.clear()
        startDate.set(currYear, currMonth, 1)
        startDate.add(Calendar.MONTH, -1)
        val calendarStartDate = startDate.time

        val endDate : Calendar = Calendar.getInstance(Locale.US)
        // Not cleared, so endDate keeps the current time of day. Adding three months and
        // subtracting one day gives the last day of month M+1 at the present clock time. That is
        // later than the same day's midnight, so the loop still includes that day.
        endDate.set(currYear, currMonth, 1)
        endDate.add(Calendar.MONTH, 3)
        endDate.add(Calendar.DATE, -1)
        val calendarEndDate = endDate.time

        val calSDF = SimpleDateFormat("d", Locale.US)
        val monthSDF = SimpleDateFormat("MMM", Locale.US)

        val tempDate : Calendar = Calendar.getInstance(Locale.US)
        var date = calendarStartDate

        // Inclusive walk that adds one cell per day from start to end, inserting a month label
        // before each month's first day.
        while (!date.after(calendarEndDate)) {
            tempDate.time = date

            val year = tempDate[Calendar.YEAR]
            val month = tempDate[Calendar.MONTH]
            val day = tempDate[Calendar.DAY_OF_MONTH]

            // Only the very first date gets leading blanks. DAY_OF_WEEK in a US calendar runs from
            // 1 for Sunday to 7 for Saturday, so a Wednesday start (4) adds three blanks, followed
            // by the month label and six more blanks.
            if (date == calendarStartDate) {
                // Blank cells so the first day falls under its weekday column
                val dayOfWeek = tempDate[Calendar.DAY_OF_WEEK]
                for (i in 1 until dayOfWeek) {
                    val calItem = AppointmentCalendarItem("", null,
                        false, false, false, false,
                        false, false, false)
                    calendarItems.add(calItem)
                }

                // The label is current when its month equals today's month, and before-current
                // when its year, or its month within the same year, precedes today's.
                val value = monthSDF.format(date)
                val calItem = AppointmentCalendarItem(value, null,
                    false, false, false, true, (month == currMonth),
                    (year < currYear || (year == currYear && month < currMonth)), false)
                calendarItems.add(calItem)

                for (i in 1..6) {
                    val calItem = AppointmentCalendarItem("", null,
                        false, false, false, false,
                        false, false, false)
                    calendarItems.add(calItem)
                }
            }
            else if (day == 1) {
                // Every later month gets a label and six blanks, but no weekday padding.
                val value = monthSDF.format(date)
                val calItem = AppointmentCalendarItem(value, null,
                    false, false, false, true, (month == currMonth),
                    (year < currYear || (year == currYear && month < currMonth)), false)
                calendarItems.add(calItem)

                for (i in 1..6) {
                    val calItem = AppointmentCalendarItem("", null,
                        false, false, false, false,
                        false, false, false)
                    calendarItems.add(calItem)
                }
            }

            // Day number without a leading zero, so the 7th shows as 7.
            val value = calSDF.format(date)

            // isBeforeCurrentDay compares year, then month, then day. With today on the 15th, the
            // 14th and every day of month M-1 are before it, while the 15th sets isCurrentDay
            // instead. hasAppointment starts false and is set only by the fetch below.
            val calItem = AppointmentCalendarItem(value, date, true,
                (year < currYear || (year == currYear && month < currMonth) || (year == currYear && month == currMonth && day < currDay)), (year == currYear && month == currMonth && day == currDay),
                false, (month == currMonth),
                (year < currYear || (year == currYear && month < currMonth)), false)
            calendarItems.add(calItem)

            // Calendar.add on DATE keeps the time fields, so each date stays at local midnight
            // even across daylight-saving changes, where adding 24 hours would drift.
            tempDate.add(Calendar.DATE, 1)
            date = tempDate.time
        }

        // The previous month's label comes first, so this stops on the second label, which is the
        // current month, and scrolls the grid there.
        for (i in calendarItems.indices) {
            if (calendarItems[i].isMonth && calendarItems[i].isCurrentMonth) {
                findViewById<GridView>(R.id.calendarView).smoothScrollToPosition(i)
                break;
            }
        }

        // The request range is sent as month/day/four-digit-year strings built from the first and
        // last cell dates.
        val ds = SimpleDateFormat("MM/dd/yyyy", Locale.US)
        val startDS = ds.format(calendarStartDate)
        val endDS = ds.format(calendarEndDate)

        // MainScope runs on the main thread, so items can be updated and the adapter notified
        // directly. A count still running for the previous grid is cancelled first.
        scope.coroutineContext.cancelChildren()
        scope.launch {
            // Without a device token nothing is fetched, but the adapter is still notified below,
            // so the freshly rebuilt grid is shown.
            if (app.deviceToken != null) {
                val apptList : List<Date> = IAppointmentView.getCountList(startDS, endDS, terminalID, app.deviceToken!!, app.cookie)

                for (ci in calendarItems) {
                    if (ci.isDay) {
                        for (ad in apptList) {
                            // Date equality compares milliseconds, so a returned date marks a cell
                            // only when it is exactly that cell's local midnight.
                            if (ci.dateValue != null && ci.dateValue == ad) {
                                ci.hasAppointment = true
                                break
                            }
                        }
                    }
                }
            }

            // Runs after the marking step, so the grid redraws with the rebuilt list and any
            // appointment flags.
            val calAdapter = findViewById<GridView>(R.id.calendarView).adapter as AppointmentsAdapter
            calAdapter.notifyDataSetChanged()
        }
    }

    private fun changeTerminal() {

        // The dialog, list and listeners are set up only on the first call; later calls just
        // reshow the dialog with the current selection.
        if (terminalDialog == null) {
            terminalDialog = BottomSheetDialog(this)
            terminalDialog!!.behavior.state = BottomSheetBehavior.STATE_EXPANDED
            terminalDialog!!.setContentView(R.layout.activity_filters)

            val cancelButton = terminalDialog!!.findViewById<Button>(R.id.cancelfilterButton)
            terminalsView = terminalDialog!!.findViewById(R.id.filterView)

            val applyfilterButton = terminalDialog!!.findViewById<Button>(R.id.applyfilterButton)
            applyfilterButton?.visibility = View.GONE

            cancelButton?.setOnClickListener{
                terminalDialog!!.dismiss()
            }

            val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
            terminalsView?.addItemDecoration(dividerItemDecoration)

            val onClickListener = View.OnClickListener { v ->
                val holder = v.tag as TerminalsAdapter.FiltersItemHolder
                val item = terminals[holder.adapterPosition]

                // Single selection: the shared list is reset to the tapped id so the adapter marks
                // just that row.
                selectedTerminals.clear()
                selectedTerminals.add(item.id!!)

                terminalID = item.id

                findViewById<Button>(R.id.terminalButton).text = "${item.name} >"

                terminalsView?.adapter?.notifyDataSetChanged()

                terminalDialog!!.dismiss()

                // Rebuilds the grid and refetches counts filtered by the new terminalID.
                drawCalendar()
            }

            val adapter = TerminalsAdapter(terminals, selectedTerminals, onClickListener)
            terminalsView?.adapter = adapter
        }

        terminalDialog!!.show()
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    "android.permission.POST_NOTIFICATIONS"
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requestNotificationPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS")
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any pending count fetch together with the scope once the activity is gone.
        scope.cancel()
    }
}
