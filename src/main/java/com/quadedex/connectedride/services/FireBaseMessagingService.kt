/*
 * Turns each incoming Firebase message into a local notification that shows the message's
 * notification title and body.
 */
package com.quadedex.connectedride.services

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.quadedex.connectedride.R

class FireBaseMessagingService: FirebaseMessagingService() {

    private fun notifyThis(title: String, message: String) {

        val builder = NotificationCompat.Builder(this, "channel")
            .setSmallIcon(R.drawable.info_icon)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        val notificationManager = NotificationManagerCompat.from(this)
        // The notification id is fixed at 0, so each new message replaces the previous
        // notification instead of stacking.
        notificationManager.notify(0, builder.build())
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        // A data-only message has no notification payload, so both values fall back to empty
        // strings and an empty notification is still posted.
        val title = remoteMessage.notification?.title ?: ""
        val body = remoteMessage.notification?.body ?: ""

        notifyThis(title, body)
    }
}
