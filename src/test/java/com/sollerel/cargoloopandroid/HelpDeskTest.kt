/*
 * Drives the help desk screens end to end under Robolectric against the in-process Backend tables.
 * It covers the ticket list with its tabs, search, filter sheets and paging; a unit's own ticket
 * list; the chat with public, private and file messages; and the ticket form, both for new tickets
 * and for the fields each role may change. Shared helpers find rows by their exact text, work a
 * bottom sheet, answer an alert and hand a finished screen's result back to its caller, because
 * Robolectric does none of this on its own. Assertions check both what the screens show and the
 * Backend rows that were written, so each test depends on the seeded ticket data.
 */
package com.sollerel.cargoloopandroid

import adapters.HelpDeskMessagesAdapter
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import device.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream

@RunWith(AppTestRunner::class)
class HelpDeskTest {
    /**
     * Ticket numbers in the list's default newest-first order, HD-1008 down to HD-1001. Tests
     * compare the list against all of it, or against a subset kept in the same order.
     */
    private val all = (8 downTo 1).map { "HD-100$it" }

    /** The Help desk tile after a login, its list loaded. */
    private fun list(): HelpDeskActivity {
        // Logs in as the staff user and opens HelpDeskActivity through the main screen's help desk
        // view. Waiting for eight tickets ties every test that uses this helper to the eight
        // seeded tickets.
        val main = Steps.loggedIn("staff", "staff123")
        main.findViewById<View>(R.id.helpdeskView).performClick()
        return Steps.next(main, HelpDeskActivity::class.java).also { list -> Steps.waitFor { list.tickets.size == 8 } }
    }

    /**
     * Ticket numbers in the order the activity holds them, which the assertions treat as display
     * order.
     */
    private fun numbers(list: HelpDeskActivity) = list.tickets.map { it.number }

    /**
     * Depth-first search for the first TextView whose text equals the argument exactly, including
     * subclasses such as Button and EditText. It returns null when nothing in the subtree matches.
     */
    private fun View.find(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
        else -> null
    }

    /** The row of rows that shows text, scrolled into view. */
    private fun row(rows: RecyclerView, text: String): View? {
        // RecyclerView creates views only near the visible window, so each position is scrolled to
        // and laid out before the attached children are searched. The result is the direct child
        // of rows that holds the text, so a click on it reaches the row's own listener. It returns
        // null once every position has been tried, and also for an empty adapter.
        for (position in 0 until rows.adapter!!.itemCount) {
            rows.scrollToPosition(position)
            // Idling the main looper runs the pending layout pass; without it the children still
            // reflect the previous scroll position.
            shadowOf(Looper.getMainLooper()).idle()
            (0 until rows.childCount).map { rows.getChildAt(it) }.firstOrNull { it.find(text) != null }?.let { return it }
        }
        return null
    }

    private fun tapRow(rows: RecyclerView, text: String) {
        // The row may not exist yet while data loads, so the whole scrolling search is retried
        // under Steps.waitFor. found keeps the match for the click that follows.
        var found: View? = null
        Steps.waitFor { found = row(rows, text); found != null }
        found!!.performClick()
        Steps.settle(200)
    }

    /** Taps button, then in the bottom sheet it opens the row showing text, then the sheet's apply button. */
    private fun pick(screen: Activity, button: Int, text: String, apply: Int = R.id.selectButton) {
        // The sheet is a dialog, so it is reached through ShadowDialog and not through the
        // activity's views. The wait covers a sheet that only shows after the click returns.
        screen.findViewById<View>(button).performClick()
        Steps.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val sheet = ShadowDialog.getLatestDialog()
        // Sheet rows toggle: picking the same text twice ticks it and then unticks it, which the
        // filter loop in the list test relies on.
        tapRow(sheet.findViewById(R.id.filterView), text)
        // The closing button differs between sheets (selectButton by default; filterOK,
        // filterSave, cancelButton or filtersClearButton elsewhere), so each caller passes the id
        // that sheet uses.
        sheet.findViewById<View>(apply).performClick()
        Steps.settle()
    }

    /** Checks the message of the dialog shown and taps its OK. */
    private fun confirm(message: String) {
        // Only an AlertDialog satisfies the wait, so a bottom sheet still on top does not count.
        // The message must match in full, and OK is tapped so the caller continues with the dialog
        // closed.
        Steps.waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(message, dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Steps.settle()
    }

    /** Hands the result of the finished `from` back to `to`, as the system does. */
    private fun back(from: Activity, to: Activity) {
        // Robolectric never delivers activity results, so this replays one. The finished screen's
        // start intent identifies the request in the caller, and its result code and data reach
        // the caller's onActivityResult. Asserting isFinishing first catches a screen that did not
        // close.
        assertTrue(from.isFinishing)
        shadowOf(to).receiveResult(from.intent, shadowOf(from).resultCode, shadowOf(from).resultIntent)
        Steps.settle()
    }

    /**
     * Looks up a tickets row by its ID column; the !! fails the test when no row matches.
     */
    private fun ticket(id: Any) = Backend.row("tickets", "ID", id)!!
    /**
     * Opens the ticket form directly with the TicketID extra, skipping the list and the chat, and
     * settles before the caller inspects it.
     */
    private fun ticketScreen(id: Int) = Robolectric.buildActivity(HelpDeskTicketActivity::class.java,
        Intent().putExtra("TicketID", id)).setup().get().also { Steps.settle() }

    @Test
    fun ticketListTabsKeywordFiltersRowRefreshAndPaging() {
        // Each part below ends by restoring the full list, so every expectation is absolute and
        // does not depend on the step before.
        val list = list()
        assertEquals(all, numbers(list))
        // All comes last, so the search steps start from the full list. Following holds three
        // tickets, still newest first.
        for ((tab, expected) in listOf(R.id.unreadTabButton to listOf("HD-1001"), R.id.followingTabButton to listOf("HD-1007", "HD-1006", "HD-1001"), R.id.allTabButton to all)) {
            list.findViewById<View>(tab).performClick()
            Steps.waitFor { numbers(list) == expected }
        }
        for ((keyword, expected) in listOf("crate" to listOf("HD-1006"), "" to all)) {
            // The search is triggered through the IME search action. The empty keyword that
            // follows brings back all eight tickets.
            list.findViewById<EditText>(R.id.searchText).apply { setText(keyword); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
            Steps.waitFor { numbers(list) == expected }
        }
        // Each sheet: tick a row and Select filters; untick it and Select clears.
        for ((button, row, expected) in listOf(Triple(R.id.statusesButton, "Pending", listOf("HD-1008", "HD-1002")),
                Triple(R.id.ticketTypesButton, "Documentation", listOf("HD-1005", "HD-1004")),
                Triple(R.id.prioritiesButton, "High", listOf("HD-1008", "HD-1002", "HD-1001")),
                Triple(R.id.requestersButton, "Swift Haulers", listOf("HD-1008", "HD-1005")),
                Triple(R.id.responsibilitiesButton, "Lena Ledger", listOf("HD-1008", "HD-1003")),
                Triple(R.id.ratingsButton, "Good", listOf("HD-1005")))) {
            pick(list, button, row)
            Steps.waitFor { numbers(list) == expected }
            // A ticked filter is counted in its button's label, here "(1)" for the one row chosen.
            assertTrue(list.findViewById<Button>(button).text.endsWith("(1)"))
            pick(list, button, row)
            Steps.waitFor { numbers(list) == all }
        }
        // A row opens the chat (which reads the ticket); back, only that row is reloaded.
        val rows = list.findViewById<RecyclerView>(R.id.ticketsView)
        tapRow(rows, "Scratched front bumper on the Accord")
        // tickets[7] is HD-1001, the last of the eight in newest-first order. Its in-memory unread
        // count is still 2 until the list reloads that row after the chat returns.
        assertEquals(2, list.tickets[7].unreadMessageCount)
        val chat = Steps.next(list, HelpDeskMessengerActivity::class.java)
        chat.findViewById<View>(R.id.backButton).performClick()
        back(chat, list)
        // The reloaded row must show zero unread. The summary string, with two spaces between
        // fields, must match a TextView exactly.
        Steps.waitFor { rows.find("Unread: 0  Private: 1  Files: 1") != null }
        // Pages of 20: the next one loads once the last row is in view.
        repeat(25) { Backend.table("tickets").add(HashMap(ticket(3)).apply { put("ID", "${100 + it}") }) }
        list.findViewById<View>(R.id.allTabButton).performClick()
        // A fresh load on the All tab holds only the first page of 20.
        Steps.waitFor { list.tickets.size == 20 }
        // Scrolling to index 19, the last loaded row, loads the next page with the remaining 13:
        // 20 + 13 = 33.
        rows.scrollToPosition(19)
        Steps.waitFor { list.tickets.size == 33 }
    }

    @Test
    fun unitTicketsAndANewTicketConnectedToTheUnit() {
        Steps.loggedIn("staff", "staff123")
        // Box 1001 is opened directly with its BoxID extra. The tracking label confirms it has
        // loaded before the help desk button is used.
        val box = Robolectric.buildActivity(BoxActivity::class.java, Intent().putExtra("BoxID", 1001)).setup().get()
        Steps.waitFor { box.findViewById<TextView>(R.id.trackingNumberLabel).text.toString() == "Tracking #: TRK100001" }
        box.findViewById<View>(R.id.helpDeskButton).performClick()
        val unit = Steps.next(box, HelpDeskUnitActivity::class.java)
        val rows = unit.findViewById<RecyclerView>(R.id.ticketsView)
        // The unit screen lists the tickets connected to box 1001: two, one of them with the
        // subject checked here.
        Steps.waitFor { rows.adapter!!.itemCount == 2 && rows.find("Crate damaged at the terminal") != null }
        unit.findViewById<View>(R.id.newButton).performClick()
        val new = Steps.next(unit, HelpDeskTicketActivity::class.java)
        // A ticket started from the unit screen arrives already connected to the box, which two
        // labels show.
        assertEquals("Engine parts, 2 crates", new.findViewById<TextView>(R.id.connectedToUnitLabel1).text.toString())
        assertEquals("Tracking#: TRK100001", new.findViewById<TextView>(R.id.connectedToUnitLabel2).text.toString())
        new.findViewById<EditText>(R.id.subjectText).setText("Second crate missing")
        // Requester, type and responsibility are chosen through their sheets, each closed by its
        // own button id.
        pick(new, R.id.requestedForButton, "Harbor Auto Imports")
        pick(new, R.id.ticketTypeButton, "Trouble Containers", R.id.filterOK)
        pick(new, R.id.responsibilityButton, "Ivan Helper", R.id.cancelButton)
        new.findViewById<View>(R.id.saveButton).performClick()
        confirm("New ticket created")
        back(new, unit)
        // The new ticket becomes the third row of the unit list. Row 9 records the connection as
        // type B with the box's ID.
        Steps.waitFor { rows.adapter!!.itemCount == 3 }
        assertEquals(listOf("B", "1001"), ticket(9).let { listOf(it["ConnectedObjectType"], it["ConnectedObjectID"]) })
    }

    @Test
    fun chatReadSendPrivateAttachAndOpenAFile() {
        val list = list()
        tapRow(list.findViewById(R.id.ticketsView), "Scratched front bumper on the Accord")
        val chat = Steps.next(list, HelpDeskMessengerActivity::class.java)
        val messages = chat.findViewById<RecyclerView>(R.id.messagesView)
        // The chat opens with two public messages, and opening it updates message 1's ReadBy to
        // the value asserted next.
        Steps.waitFor { messages.adapter!!.itemCount == 2 }
        assertEquals("2,1", Backend.row("messages", "ID", 1)!!["ReadBy"])
        // A file message opens its URL.
        val url = "https://www.freight-service.example:44381/files/seed1.jpg"
        // Registers a handler for the VIEW intent on the file URL so that Robolectric's package
        // manager resolves it. The test then checks only which intent was started.
        shadowOf(chat.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "viewer"; name = "Viewer" } })
        // The file message's row is found by its file name; tapping it starts that VIEW intent.
        tapRow(messages, "bumper.jpg")
        assertEquals(url, shadowOf(chat).nextStartedActivity.dataString)
        chat.findViewById<EditText>(R.id.message).setText("We will repaint it.")
        chat.findViewById<View>(R.id.sendButton).performClick()
        Steps.waitFor { messages.adapter!!.itemCount == 3 }
        // The sent text becomes the chat's third item and the last row of the messages table.
        assertEquals("We will repaint it.", Backend.table("messages").last()["Message"])
        // One row holder rebound from another's message to the own new one and back moves its indent each time.
        val adapter = messages.adapter as HelpDeskMessagesAdapter
        // A holder is created outside the RecyclerView and bound by hand, so the same instance is
        // reused across positions. Position 0 is another person's message and position 2 is the
        // one just sent. Margins are read as (left, right). Binding 0, 2, 0 gives [8, 24], [24,
        // 8], [8, 24], which shows each bind sets both margins and does not keep the previous
        // ones.
        val holder = adapter.onCreateViewHolder(messages, 0)
        fun margins(position: Int): List<Int> = adapter.onBindViewHolder(holder, position)
            .let { (holder.messageView.layoutParams as ViewGroup.MarginLayoutParams).run { listOf(leftMargin, rightMargin) } }
        assertEquals(listOf(listOf(8, 24), listOf(24, 8), listOf(8, 24)), listOf(margins(0), margins(2), margins(0)))
        // Employees switch to the private messages, which are then read.
        chat.findViewById<Switch>(R.id.privateButton).isChecked = true
        Steps.waitFor { messages.find("Check the gate photos before answering.") != null }
        Steps.waitFor { Backend.row("messages", "ID", 3)!!["ReadBy"] == "6,1" }
        // A photo from the gallery becomes a private file message.
        chat.findViewById<View>(R.id.paperclipButton).performClick()
        val camera = Steps.next(chat, CameraActivity::class.java)
        assertEquals("Ticket", camera.intent.getStringExtra("UnitType"))
        val uri = Uri.parse("content://media/external/images/media/1")
        // The content resolver serves fixed bytes for the gallery URI, so the upload has something
        // to read.
        shadowOf(camera.contentResolver).registerInputStream(uri, ByteArrayInputStream("picture".toByteArray()))
        camera.findViewById<View>(R.id.galleryButton).performClick()
        // The gallery request's result is delivered by hand, with the picked URI as its data.
        shadowOf(camera).receiveResult(shadowOf(camera).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        Steps.waitFor { camera.pickedIDs.size == 1 }
        camera.findViewById<View>(R.id.completePhotoButton).performClick()
        back(camera, chat)
        // The private view now holds two items. The newest messages row is a file message of type
        // F marked private.
        Steps.waitFor { messages.adapter!!.itemCount == 2 }
        Backend.table("messages").last().let { assertEquals(listOf("F", "true"), listOf(it["Type"], it["IsPrivate"])) }
    }

    @Test
    fun newTicketFromTheList() {
        val list = list()
        list.findViewById<View>(R.id.newButton).performClick()
        val new = Steps.next(list, HelpDeskTicketActivity::class.java)
        // An empty form fails on the subject first. Once subject, requester and type are set, it
        // fails on responsibilities, so the checks run in this order.
        new.findViewById<View>(R.id.saveButton).performClick()
        confirm("Please enter Subject")
        new.findViewById<EditText>(R.id.subjectText).setText("Wheel cover missing")
        pick(new, R.id.requestedForButton, "Harbor Auto Imports")
        assertEquals("Harbor Auto Imports", new.findViewById<TextView>(R.id.requestedForLabel).text.toString())
        pick(new, R.id.ticketTypeButton, "Trouble Vehicles", R.id.filterOK)
        // After the type is picked the priority shows Medium; it is changed to High next.
        assertEquals("Medium", new.findViewById<Button>(R.id.priorityButton).text.toString())
        pick(new, R.id.priorityButton, "High", R.id.filterSave)
        new.findViewById<View>(R.id.saveButton).performClick()
        confirm("Please select Responsibilities")
        // The connected unit is searched on the server by type and text.
        new.findViewById<View>(R.id.connectedToButton).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<EditText>(R.id.searchText).apply { setText("Accord"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        tapRow(sheet.findViewById(R.id.connectionsView), "2015 Honda Accord")
        sheet.findViewById<View>(R.id.selectButton).performClick()
        // The chosen vehicle shows its lot number in the second connection label.
        assertEquals("Lot#: L10001", new.findViewById<TextView>(R.id.connectedToUnitLabel2).text.toString())
        pick(new, R.id.responsibilityButton, "Ivan Helper", R.id.cancelButton)
        // A single tap makes the creator a follower, which is stored as Followers "1".
        new.findViewById<View>(R.id.followerButton).performClick()
        new.findViewById<View>(R.id.saveButton).performClick()
        confirm("New ticket created")
        back(new, list)
        // Back on the list, the new ticket HD-1009 comes first, since the list is newest first.
        Steps.waitFor { numbers(list).first() == "HD-1009" }
        // Row 9 stores codes rather than labels: status O, priority H, connection type V with ID
        // 1. Responsibilities and followers hold user IDs as strings.
        assertEquals(listOf("Wheel cover missing", "O", "10", "Trouble Vehicles", "H", "V", "1", "6", "1"),
            ticket(9).let { t -> listOf("Subject", "Status", "RequestedForID", "TicketTypeCode", "Priority", "ConnectedObjectType",
                "ConnectedObjectID", "Responsibilities", "Followers").map { t[it] } })
    }

    @Test
    fun editATicketFromTheChatInfoButton() {
        val list = list()
        tapRow(list.findViewById(R.id.ticketsView), "Scratched front bumper on the Accord")
        val chat = Steps.next(list, HelpDeskMessengerActivity::class.java)
        // The header confirms the chat has loaded HD-1001 before info is opened.
        Steps.waitFor { chat.findViewById<TextView>(R.id.numberLabel).text.toString() == "Ticket# HD-1001" }
        chat.findViewById<View>(R.id.infoButton).performClick()
        val edit = Steps.next(chat, HelpDeskTicketActivity::class.java)
        // "Unfollow" means the logged-in user already follows the ticket, so the later tap removes
        // them and Followers ends up empty.
        Steps.waitFor { edit.findViewById<Button>(R.id.followerButton).text.toString() == "Unfollow" }
        // The connected unit opens its screen.
        edit.findViewById<View>(R.id.connectedToUnitView).performClick()
        // Tapping the connected unit starts VehicleActivity with VehicleID 1 and leaves the form
        // unchanged.
        shadowOf(edit).nextStartedActivity.let { assertEquals(VehicleActivity::class.java.name, it.component!!.className); assertEquals(1, it.getIntExtra("VehicleID", 0)) }
        // Each field is changed through its own sheet, and each sheet is closed by a different
        // button id.
        pick(edit, R.id.statusButton, "Pending", R.id.filtersClearButton)
        pick(edit, R.id.ticketTypeButton, "Trouble Containers", R.id.filterOK)
        pick(edit, R.id.priorityButton, "Low", R.id.filterSave)
        pick(edit, R.id.responsibilityButton, "Lena Ledger", R.id.cancelButton)
        edit.findViewById<View>(R.id.followerButton).performClick()
        edit.findViewById<View>(R.id.saveButton).performClick()
        confirm("Ticket saved")
        // After the save, row 1 holds status P, priority L, the three responsibility IDs and an
        // empty Followers.
        assertEquals(listOf("P", "Trouble Containers", "L", "6,7,1", ""),
            ticket(1).let { t -> listOf("Status", "TicketTypeCode", "Priority", "Responsibilities", "Followers").map { t[it] } })
    }

    @Test
    fun whatAnEmployeeMayChange() {
        Steps.loggedIn("staff", "staff123")
        // An employee not responsible for an open ticket may only follow it.
        ticketScreen(3).apply {
            // A missing click listener is how a locked field shows here: none of these four can be
            // changed on ticket 3.
            for (id in listOf(R.id.statusButton, R.id.ticketTypeButton, R.id.connectedToButton, R.id.priorityButton))
                assertFalse(findViewById<View>(id).hasOnClickListeners())
            assertFalse(findViewById<View>(R.id.responsibilityButton).isShown)
            assertTrue(findViewById<View>(R.id.followerButton).isShown)
        }
        // A responsible employee may reopen a solved ticket, nothing else; employees never rate.
        ticketScreen(4).apply {
            assertTrue(findViewById<View>(R.id.statusButton).hasOnClickListeners())
            // On ticket 4 the status stays clickable, the responsibility and follow controls are
            // hidden, and rating has no listener.
            assertFalse(findViewById<View>(R.id.responsibilityButton).isShown || findViewById<View>(R.id.followerButton).isShown)
            assertFalse(findViewById<View>(R.id.ratingButton).hasOnClickListeners())
        }
    }

    @Test
    fun whatAClientMayChange() {
        // A responsible client sees no requested-for or priority, changes responsibilities of an open ticket, not its type.
        Steps.loggedIn("client", "client123")
        ticketScreen(1).apply {
            // isShown is false when the view or any of its ancestors is not visible, so a hidden
            // parent section also counts.
            assertFalse(findViewById<View>(R.id.requestedForView).isShown || findViewById<View>(R.id.priorityView).isShown)
            assertFalse(findViewById<View>(R.id.ticketTypeButton).hasOnClickListeners() || findViewById<View>(R.id.statusButton).hasOnClickListeners())
            assertTrue(findViewById<View>(R.id.responsibilityButton).isShown)
        }
        // ... and rates a solved ticket once.
        ticketScreen(4).apply {
            // Picking "Good" shows GOOD in the label, while the saved row holds G.
            pick(this, R.id.ratingButton, "Good", R.id.filterSave)
            assertEquals("GOOD", findViewById<TextView>(R.id.ratingLabel).text.toString())
            findViewById<View>(R.id.saveButton).performClick()
            confirm("Ticket saved")
        }
        assertEquals("G", ticket(4)["Rating"])
        // A fresh screen on the rated ticket no longer accepts a rating, so a ticket can be rated
        // only once.
        assertFalse(ticketScreen(4).findViewById<View>(R.id.ratingButton).hasOnClickListeners())
    }
}
