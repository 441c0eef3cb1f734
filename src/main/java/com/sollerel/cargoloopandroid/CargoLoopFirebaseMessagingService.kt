/*
 * Turns incoming push messages into tappable system notifications and keeps the app's device token
 * current. onMessageReceived acts only when notifications may be posted, and only for data
 * messages whose "type" is "APP" or "HD". Each such message becomes a notification on a channel
 * chosen by its type, and tapping it opens MainActivity with the message's data attached.
 * onNewToken stores the new token on the application object and, when a loaded user's saved token
 * differs, sends the new one to the server in a coroutine.
 */
package com.sollerel.cargoloopandroid

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat
import classlib.IUser
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class CargoLoopFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        // Before Android 13 no runtime permission is needed. From Android 13 on,
        // POST_NOTIFICATIONS must be granted, or the message is dropped without any notice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            if (message.data.isNotEmpty()) {
                val data = message.data
                // A missing key gives an empty type, which matches neither accepted type below, so
                // the message is ignored.
                val type: String = if (data.containsKey("type")) message.data["type"]!! else ""

                if (type == "APP" || type == "HD") {
                    val resultIntent = Intent(this, MainActivity::class.java)
                    // The map is copied into a HashMap so it can travel as a Serializable extra
                    // under the key "NotificationData".
                    resultIntent.putExtra("NotificationData", HashMap(message.data))
                    val resultPendingIntent: PendingIntent? = TaskStackBuilder.create(this).run {
                        addNextIntent(resultIntent)
                        // Each type and id has its own request code, so a notification keeps its
                        // own message's data.
                        getPendingIntent((type + message.data["id"]).hashCode(), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                    }
                    // The "id" key is required and must parse as an Int, or this line throws.
                    val notificationId = message.data["id"]!!.toInt()

                    // Any type other than "APP" that reaches this point is "HD".
                    val channelId: String = if (type == "APP") CargoLoop.appointmentsNotificationChannel else CargoLoop.helpDeskNotificationChannel
                    val builder = NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setColor(resources.getColor(R.color.bkg_header_main, null))
                        .setContentTitle(message.data["title"])
                        .setContentText(message.data["message"])
                        .setStyle(NotificationCompat.BigTextStyle().bigText(message.data["message"]))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(resultPendingIntent)
                        .setAutoCancel(true)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

                    with(NotificationManagerCompat.from(this)) {
                        // The tag and id together identify the notification. A later message with
                        // the same type and id replaces the one shown, while equal ids of
                        // different types are shown side by side.
                        notify(type, notificationId, builder.build())
                    }
                }
            }
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        (applicationContext as CargoLoop).apply {
            deviceToken = token
            // If the user's stored token already matches, no server call is made. With no user
            // loaded, the token is only kept on the application object.
            if (user != null && user!!.deviceToken != token)
                MainScope().launch { IUser.saveDeviceToken(token, cookie) }
        }
    }
}
