/*
 * Tests that incoming push data messages become notifications and that opening one leads to the
 * matching screen, and that the info icon opens the info, updates and videos screens. receive
 * hands a built RemoteMessage to a freshly set up messaging service, and notifications reads what
 * the shadow NotificationManager received. launch starts MainActivity the way a notification's
 * content intent does, with the message data as a "NotificationData" extra. Notification
 * permission is granted or denied on the shared Robolectric application before any message
 * arrives, because that decides whether anything is posted.
 */
package com.sollerel.cargoloopandroid

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import device.AppTestRunner
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(AppTestRunner::class)
class PushAndInfoTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Each call sets up a new service instance, so no service state carries over between messages.
     * The pairs become the message's data map, and the sender value is never checked.
     */
    private fun receive(vararg data: Pair<String, String>) =
        Robolectric.setupService(CargoLoopFirebaseMessagingService::class.java)
            .onMessageReceived(RemoteMessage.Builder("sender@fcm").setData(mapOf(*data)).build())

    /**
     * allNotifications lists every notification posted through the shadow manager, whatever its
     * tag.
     */
    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * The data is wrapped in a HashMap because the extra must be Serializable; the first test
     * reads it back with getSerializableExtra and casts it to Map. setup() runs MainActivity's
     * lifecycle up to resume, so the extra has been handled before the activity is returned.
     */
    private fun launch(vararg data: Pair<String, String>): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("NotificationData", HashMap(mapOf(*data)))).setup().get()

    @Test
    fun eachDataMessageBecomesANotificationThatOpensItsOwnMessage() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        receive("type" to "HD", "id" to "7", "title" to "Ticket 7", "message" to "New message")
        receive("type" to "APP", "id" to "7", "action" to "U", "title" to "Appointment 7")
        receive("type" to "HD", "id" to "4", "title" to "Ticket 4")
        // A type other than HD or APP is expected to post nothing.
        receive("type" to "OTHER", "id" to "8")
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Three notifications: two HD and one APP. HD 7 and APP 7 share id 7 but are still
        // separate, because getNotification looks them up by tag (the type) as well as by id.
        assertEquals(3, notifications().size)
        assertEquals("HelpDesk", manager.getNotification("HD", 7).channelId)
        assertEquals("Appointments", manager.getNotification("APP", 7).channelId)
        // each notification opens MainActivity with its own message's data
        for ((type, id) in listOf("HD" to 7, "APP" to 7, "HD" to 4)) {
            // savedIntent is the Intent wrapped by the notification's PendingIntent.
            val opened = shadowOf(manager.getNotification(type, id).contentIntent).savedIntent
            val data = opened.getSerializableExtra("NotificationData") as Map<*, *>
            // For example, "HD" + 7 must give "HD7", so no notification may carry another
            // message's type or id.
            assertEquals(type + id, "" + data["type"] + data["id"])
        }
        // and the appointment's one leads to that appointment
        val main = Robolectric.buildActivity(MainActivity::class.java,
            shadowOf(manager.getNotification("APP", 7).contentIntent).savedIntent).setup().get()
        // getIntExtra defaults to 0, so a missing AppointmentID fails the check.
        assertEquals(7, shadowOf(main).nextStartedActivity.getIntExtra("AppointmentID", 0))
    }

    @Test
    fun withoutThePermissionNothingShows() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        receive("type" to "APP", "id" to "3")
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun appointmentNotificationsOpenTheAppointmentOrTheDay() {
        // Both launches use the same id and date. Action U opens the appointment itself, and
        // action D opens the detail screen for the day.
        val update = launch("type" to "APP", "action" to "U", "id" to "12", "date" to "01/15/2030")
        val intent = shadowOf(update).nextStartedActivity
        assertEquals(AppointmentActivity::class.java.name, intent.component!!.className)
        assertEquals(12, intent.getIntExtra("AppointmentID", 0))
        val day = launch("type" to "APP", "action" to "D", "id" to "12", "date" to "01/15/2030")
        assertEquals(AppointmentsDetailActivity::class.java.name, shadowOf(day).nextStartedActivity.component!!.className)
    }

    @Test
    fun aHelpDeskNotificationOpensTheTicketAfterTheLogin() {
        // no stored credentials: the login dialog, then the ticket
        val main = launch("type" to "HD", "id" to "5")
        // With no stored credentials, MainActivity first shows the login dialog before it opens
        // the ticket.
        Steps.waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<TextView>(R.id.usernameText)!!.text = "staff"
        dialog.findViewById<TextView>(R.id.passwordText)!!.text = "staff123"
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // peekNextStartedActivity leaves the intent queued, so the next line can still take it.
        Steps.waitFor { shadowOf(main).peekNextStartedActivity() != null }
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(HelpDeskMessengerActivity::class.java.name, intent.component!!.className)
        assertEquals(5, intent.getIntExtra("TicketID", 0))
        // stored credentials: auto login, then the ticket
        main.app.user = null
        val again = launch("type" to "HD", "id" to "6")
        Steps.waitFor { shadowOf(again).peekNextStartedActivity() != null }
        assertEquals(6, shadowOf(again).nextStartedActivity.getIntExtra("TicketID", 0))
    }

    @Test
    fun theInfoIconOpensInfoWithTheVideosAndTheUpdates() {
        val main = Steps.start()
        main.findViewById<View>(R.id.infoView).performClick()
        val info = Steps.next(main, InfoActivity::class.java)
        assertEquals("CargoLoop 1.0", info.findViewById<TextView>(R.id.versionLabel).text.toString())
        info.findViewById<Button>(R.id.updatesButton).performClick()
        // Updates is checked right from the started intent, while Videos is followed into its
        // activity to test its list.
        assertEquals(UpdatesActivity::class.java.name, shadowOf(info).nextStartedActivity.component!!.className)
        info.findViewById<Button>(R.id.videosButton).performClick()
        val videos = Steps.next(info, VideosActivity::class.java)
        val list = videos.findViewById<RecyclerView>(R.id.videoView)
        Steps.waitFor { list.adapter!!.itemCount == 2 }
        // The list must be measured and laid out before view holders exist. Without this,
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0); list.layout(0, 0, 480, 1600)
        Steps.installBrowser()
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val view = shadowOf(videos).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // Tapping a video row sends an ACTION_VIEW intent whose URL ends in that video's file
        // name.
        assertTrue(view.dataString!!.endsWith("video-photos.mp4"))
    }
}
