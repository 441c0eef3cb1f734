/*
 * Shows the message thread of one help-desk ticket, whose id comes from the "TicketID" intent
 * extra, and lets the user send text or open a camera screen to attach images. onCreate wires the
 * buttons and the privacy switch, then starts two coroutines: getTicket fills the header and
 * decides which controls to reveal, and getMessages loads every message and splits them into
 * private and non-private caches. The adapter is bound once to a single shared list, and that
 * list's contents are swapped between the two caches whenever the switch flips or messages reload.
 * All coroutines run on one main-thread scope that onDestroy cancels.
 */
package com.sollerel.cargoloopandroid

import adapters.HelpDeskMessagesAdapter
import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import classlib.ITicketMessageView
import classlib.ITicketView
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class HelpDeskMessengerActivity: AppCompatActivity() {

    lateinit var app: CargoLoop
    /**
     * Stays 0 when the intent carries no "TicketID" extra, and that 0 is then sent with every
     * ticket and message request.
     */
    var ticketID = 0
    /**
     * Assigned only in getTicket once a ticket arrives; the paperclip button that reads it is made
     * visible only after that assignment.
     */
    lateinit var ticket: ITicketView

    /**
     * MainScope dispatches on the main thread, so each launched block can update views directly
     * after its suspending call returns.
     */
    private val scope = MainScope()
    /**
     * This exact instance is handed to the adapter, so it is cleared and refilled in place rather
     * than reassigned.
     */
    private val messages = ArrayList<ITicketMessageView>()
    /**
     * Messages with isPrivate == true from the latest load, kept so the switch can swap views
     * without another request.
     */
    private val privateMessages = ArrayList<ITicketMessageView>()
    private val unprivateMessages = ArrayList<ITicketMessageView>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.setContentView(R.layout.activity_helpdesk_messenger)

        this.app = this.applicationContext as CargoLoop

        this.ticketID = this.intent.getIntExtra("TicketID",0)

        // Keeps the soft keyboard closed when the screen opens, even though the message field
        // exists.
        this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        // Input area, paperclip and private controls start hidden; getTicket reveals only those
        // the loaded ticket and user allow.
        this.findViewById<ConstraintLayout>(R.id.messageView).visibility = View.GONE
        this.findViewById<ImageView>(R.id.paperclipButton).visibility = View.INVISIBLE

        this.findViewById<Button>(R.id.unreadPrivateCount).visibility = View.INVISIBLE
        this.findViewById<Switch>(R.id.privateButton).visibility = View.INVISIBLE
        this.findViewById<TextView>(R.id.privateLabel).visibility = View.INVISIBLE

        this.findViewById<ImageView>(R.id.paperclipButton).setOnClickListener {
            val cameraIntent = Intent(this, CameraActivity::class.java)
            cameraIntent.putExtra("UnitID", this.ticket.id)
            cameraIntent.putExtra("UnitType", "Ticket")
            cameraIntent.putExtra("PickedType", "Image")
            // The current switch state is passed on, so the extras match whichever thread, private
            // or not, is on screen.
            cameraIntent.putExtra("IsPrivate", this.findViewById<Switch>(R.id.privateButton).isChecked)
            cameraResult.launch(cameraIntent)
        }

        this.findViewById<Button>(R.id.backButton).setOnClickListener {
            // Back always reports RESULT_OK to the caller before closing.
            this.setResult(Activity.RESULT_OK)
            this.finish()
        }

        this.findViewById<Button>(R.id.infoButton).setOnClickListener {
            val ticketIntent = Intent(this, HelpDeskTicketActivity::class.java)
            // Uses ticketID rather than ticket.id, so this works even before getTicket has
            // assigned the ticket.
            ticketIntent.putExtra("TicketID", this.ticketID)
            this.startActivity(ticketIntent)
        }

        this.findViewById<Button>(R.id.sendButton).setOnClickListener {
            // Blank or whitespace-only input sends nothing; text that is sent is trimmed first.
            if(!this.findViewById<EditText>(R.id.message).text.isNullOrBlank()) {
                scope.launch() {
                    // save is awaited before the field is cleared and the whole thread is reloaded
                    // through getMessages, instead of appending the new message locally.
                    ITicketMessageView.save(this@HelpDeskMessengerActivity.ticket.id!!, this@HelpDeskMessengerActivity.findViewById<EditText>(R.id.message).text.trim().toString(), this@HelpDeskMessengerActivity.findViewById<Switch>(R.id.privateButton).isChecked, null, this@HelpDeskMessengerActivity.app.cookie)

                    this@HelpDeskMessengerActivity.findViewById<EditText>(R.id.message).text.clear()
                    this@HelpDeskMessengerActivity.getMessages()
                }
            }
        }

        // Swaps the shared list to the chosen cache; the private view turns the top and bottom
        // bars red and hides the unread badge. With 3 private messages the list scrolls to
        // position 2; with none it calls scrollToPosition(-1).
        this.findViewById<Switch>(R.id.privateButton).setOnCheckedChangeListener(){ button, isPrivate->
            this.messages.clear()
            if(isPrivate) {
                this.messages.addAll(privateMessages)
                this.findViewById<ConstraintLayout>(R.id.topView).setBackgroundResource(R.color.color_red)
                this.findViewById<LinearLayout>(R.id.bottomView).setBackgroundResource(R.color.color_red)
                this.findViewById<Button>(R.id.unreadPrivateCount).visibility = View.INVISIBLE
            }
            else {
                this.messages.addAll(unprivateMessages)
                this.findViewById<ConstraintLayout>(R.id.topView).setBackgroundResource(R.color.bkg_main)
                this.findViewById<LinearLayout>(R.id.bottomView).setBackgroundResource(R.color.bkg_main)
            }
            this.findViewById<RecyclerView>(R.id.messagesView).adapter!!.notifyDataSetChanged()
            this.findViewById<RecyclerView>(R.id.messagesView).scrollToPosition(this.messages.count() - 1)

            // Reports the thread now shown as read on every toggle; the result is not used.
            scope.launch {
                ITicketMessageView.readMessages(this@HelpDeskMessengerActivity.ticketID,isPrivate,this@HelpDeskMessengerActivity.app.cookie)
            }
        }

        // The adapter must exist before any load finishes, because both refresh paths call
        // adapter!!.
        val adapter = HelpDeskMessagesAdapter(this, this.messages, messageClickListener)
        this.findViewById<RecyclerView>(R.id.messagesView).adapter = adapter

        // Both loads run as separate coroutines, so either may finish first.
        this.getTicket()
        this.getMessages()
    }

    /**
     * Registered as a property initializer so registration happens during construction, before the
     * activity starts, as the Activity Result API requires.
     */
    private val cameraResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // Reloads only when the camera screen reports at least one picked item; data!!
                // throws if it returned RESULT_OK without an intent.
                if ((result.data!!.getIntExtra("PickedCount", 0) > 0))

                    this.getMessages()
            }
        }

    /**
     * Loads the ticket and configures the header; a missing response or ticket closes the
     * activity.
     */
    private fun getTicket() {
        scope.launch {
            val data = ITicketView.get(this@HelpDeskMessengerActivity.ticketID, true, this@HelpDeskMessengerActivity.app.cookie)
            if (data?.ticket != null) {
                this@HelpDeskMessengerActivity.ticket = data.ticket!!

                // Input and paperclip appear only when status is not "S" and isResponsibility is
                // true, so otherwise the thread is read-only.
                if(this@HelpDeskMessengerActivity.ticket.status!="S") {
                    if(this@HelpDeskMessengerActivity.ticket.isResponsibility) {
                        this@HelpDeskMessengerActivity.findViewById<ConstraintLayout>(R.id.messageView).visibility = View.VISIBLE
                        this@HelpDeskMessengerActivity.findViewById<ImageView>(R.id.paperclipButton).visibility = View.VISIBLE
                    }
                }
                // The private switch and label appear only for employees and when requestedFor's
                // id is not 2; the badge also needs an unread count above zero.
                if(this@HelpDeskMessengerActivity.ticket.requestedFor!!.id!=2 && this@HelpDeskMessengerActivity.app.user!!.isEmployee) {
                    if (this@HelpDeskMessengerActivity.ticket.unreadPrivateMessageCount != null && this@HelpDeskMessengerActivity.ticket.unreadPrivateMessageCount!! > 0) {
                        this@HelpDeskMessengerActivity.findViewById<Button>(R.id.unreadPrivateCount).text = this@HelpDeskMessengerActivity.ticket.unreadPrivateMessageCount.toString()
                        this@HelpDeskMessengerActivity.findViewById<Button>(R.id.unreadPrivateCount).visibility = View.VISIBLE
                    }
                    this@HelpDeskMessengerActivity.findViewById<Switch>(R.id.privateButton).visibility = View.VISIBLE
                    this@HelpDeskMessengerActivity.findViewById<TextView>(R.id.privateLabel).visibility = View.VISIBLE
                }

                // Employees see a priority colour ("H" red, "M" yellow, anything else white);
                // other users get the indicator hidden.
                if(this@HelpDeskMessengerActivity.app.user!!.isEmployee) {
                    if (this@HelpDeskMessengerActivity.ticket.priority == "H") {
                        this@HelpDeskMessengerActivity.findViewById<View>(R.id.priorityView).setBackgroundResource(R.color.color_red)
                    } else if (this@HelpDeskMessengerActivity.ticket.priority == "M") {
                        this@HelpDeskMessengerActivity.findViewById<View>(R.id.priorityView).setBackgroundResource(R.color.color_yellow)
                    } else {
                        this@HelpDeskMessengerActivity.findViewById<View>(R.id.priorityView).setBackgroundResource(R.color.color_white)
                    }
                }
                else {
                    this@HelpDeskMessengerActivity.findViewById<View>(R.id.priorityView).visibility = View.INVISIBLE
                }
                this@HelpDeskMessengerActivity.findViewById<TextView>(R.id.requesterLabel).text = this@HelpDeskMessengerActivity.ticket.requestedByName
                this@HelpDeskMessengerActivity.findViewById<TextView>(R.id.numberLabel).text = "Ticket# " + this@HelpDeskMessengerActivity.ticket.number.toString()
                this@HelpDeskMessengerActivity.findViewById<TextView>(R.id.subjectLabel).text = this@HelpDeskMessengerActivity.ticket.subject
                // Any status other than "S" or "P", including null, is shown as "Open" in red.
                if (this@HelpDeskMessengerActivity.ticket.status == "S") {
                    this@HelpDeskMessengerActivity.findViewById<TextView>(R.id.statusLabel).text = "Solved"
                    this@HelpDeskMessengerActivity.findViewById<TextView>(R.id.statusLabel).setBackgroundResource(R.color.color_blue)
                } else if (this@HelpDeskMessengerActivity.ticket.status == "P") {
                    this@HelpDeskMessengerActivity.findViewById<TextView>(R.id.statusLabel).text = "Pending"
                    this@HelpDeskMessengerActivity.findViewById<TextView>(R.id.statusLabel).setBackgroundResource(R.color.color_yellow)
                } else {
                    this@HelpDeskMessengerActivity.findViewById<TextView>(R.id.statusLabel).text = "Open"
                    this@HelpDeskMessengerActivity.findViewById<TextView>(R.id.statusLabel).setBackgroundResource(R.color.color_red)
                }
            } else {
                this@HelpDeskMessengerActivity.finish()
            }
        }
    }

    /**
     * Replaces both caches from one request, then fills the shared list by the switch state at
     * that moment. Example: 5 messages with 2 private and the switch off gives 3 shown, scrolled
     * to position 2. A null response or message list leaves everything unchanged.
     */
    fun getMessages() {
        this@HelpDeskMessengerActivity.scope.launch {
            val data = ITicketMessageView.getView(this@HelpDeskMessengerActivity.ticketID, this@HelpDeskMessengerActivity.app.cookie)
            if (data?.messages != null) {
                this@HelpDeskMessengerActivity.privateMessages.clear()
                // Filtering on == true and == false means a message whose isPrivate is null, if
                // any, goes into neither cache.
                this@HelpDeskMessengerActivity.privateMessages.addAll(data.messages!!.filter { it.isPrivate == true })
                this@HelpDeskMessengerActivity.unprivateMessages.clear()
                this@HelpDeskMessengerActivity.unprivateMessages.addAll(data.messages!!.filter { it.isPrivate == false })
                this@HelpDeskMessengerActivity.messages.clear()
                if(this@HelpDeskMessengerActivity.findViewById<Switch>(R.id.privateButton).isChecked) {
                    this@HelpDeskMessengerActivity.messages.addAll(privateMessages)
                }
                else {
                    this@HelpDeskMessengerActivity.messages.addAll(unprivateMessages)
                }
                this@HelpDeskMessengerActivity.findViewById<RecyclerView>(R.id.messagesView).adapter!!.notifyDataSetChanged()
                this@HelpDeskMessengerActivity.findViewById<RecyclerView>(R.id.messagesView).scrollToPosition(this@HelpDeskMessengerActivity.messages.count() - 1)
            }
        }
    }

    private val messageClickListener = View.OnClickListener {
        // Depends on the adapter storing the item's holder in the clicked view's tag;
        // adapterPosition indexes the shared list.
        val holder = it.tag as HelpDeskMessagesAdapter.HelpDeskMessagesItemHolder
        val message = this.messages[holder.adapterPosition]
        // Only messages of type "F" with a non-blank filePath react to a click.
        if(message.messageType=="F") {
            if(!message.filePath.isNullOrBlank()) {
                this.openImage(message.filePath!!)
            }
        }
    }

    /**
     * Opens the URL with ACTION_VIEW; when resolveActivity finds no handler the click does
     * nothing.
     */
    private fun openImage(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (intent.resolveActivity(this.packageManager) != null)
            startActivity(intent)
    }

    private fun hideKeyboard(view: View) {
        // Focus is cleared first, so the field stops being currentFocus and the next tap outside
        // does not trigger this again.
        view.clearFocus()
        // Safe cast: if the service is unavailable, hiding is simply skipped.
        val inputMethodManager= getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
        inputMethodManager?.hideSoftInputFromWindow(view.windowToken,0)
    }

    // Hides the keyboard when the user taps outside the focused text field
    override fun dispatchTouchEvent(event: MotionEvent) : Boolean {
        // Only finger-up is checked, and only when an EditText holds focus; taps inside its
        // visible rectangle keep the keyboard open.
        if (event.action == MotionEvent.ACTION_UP) {
            val v = currentFocus
            if (v is EditText) {
                val outRect = Rect()
                v.getGlobalVisibleRect(outRect)
                if (!outRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    hideKeyboard(v)
                }
            }
        }
        // The event is always passed on, so the tap still reaches whatever view it landed on.
        return super.dispatchTouchEvent(event)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops pending loads and sends, so no coroutine updates views after the
        // activity is destroyed.
        scope.cancel()
    }
}
