/*
 * Handles push tokens and push messages. New tokens are passed to the application's push registrar
 * on a background coroutine, and messages are turned into local notifications through
 * PushNotifications.
 */
package ru.mivolia.store.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import ru.mivolia.store.MivoliaStoreApplication

class MivoliaFirebaseMessagingService : FirebaseMessagingService() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNewToken(token: String) {
        // If the application context is not MivoliaStoreApplication, the token is dropped.
        val app = applicationContext as? MivoliaStoreApplication ?: return
        scope.launch {
            app.pushRegistrar.onNewToken(token)
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val notif = message.notification
        val title = notif?.title
        val body = notif?.body

        // A data payload takes precedence, and the notification title and body only serve as
        // fallbacks inside showFromData.
        if (data.isNotEmpty()) {
            PushNotifications.showFromData(this, data, title, body)
            return
        }
        // A message with no data and neither a title nor a body shows nothing.
        if (!title.isNullOrBlank() || !body.isNullOrBlank()) {
            PushNotifications.show(
                context = this,
                title = title ?: "Mivolia Store",
                body = body.orEmpty().ifBlank { "Новое уведомление" },
            )
        }
    }
}
