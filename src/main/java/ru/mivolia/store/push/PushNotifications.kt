/*
 * Builds and posts the store's local notifications on a single channel. Each notification carries
 * a tap intent that opens MainActivity with the message's app id, type, notification id and deep
 * link. showFromData maps a raw push payload with alternate key names onto show, which creates the
 * channel if needed and uses openAppIntent as the content intent.
 */
package ru.mivolia.store.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import ru.mivolia.store.MainActivity
import ru.mivolia.store.R

object PushNotifications {
    const val CHANNEL_ID = "mivolia_store"
    const val EXTRA_APP_ID = "open_app_id"
    const val EXTRA_TYPE = "push_type"
    const val EXTRA_NOTIFICATION_ID = "notification_id"
    const val EXTRA_DEEP_LINK = "deep_link"
    const val EXTRA_OPEN_INBOX = "open_inbox"
    const val CHANNEL_NAME = "Mivolia Store"

    fun ensureChannel(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Обновления и новости магазина"
            },
        )
    }

    fun openAppIntent(
        context: Context,
        appId: String? = null,
        type: String? = null,
        notificationId: String? = null,
        deepLink: String? = null,
        openInbox: Boolean = false,
        requestCode: Int = 0,
    ): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // Each value is stored under its EXTRA_ constant and under a plain key. For the
            // notification id and the deep link, both names are the same string.
            if (!appId.isNullOrBlank()) {
                putExtra(EXTRA_APP_ID, appId)
                putExtra("app_id", appId)
            }
            if (!type.isNullOrBlank()) {
                putExtra(EXTRA_TYPE, type)
                putExtra("type", type)
            }
            if (!notificationId.isNullOrBlank()) {
                putExtra(EXTRA_NOTIFICATION_ID, notificationId)
                putExtra("notification_id", notificationId)
            }
            if (!deepLink.isNullOrBlank()) {
                putExtra(EXTRA_DEEP_LINK, deepLink)
                putExtra("deep_link", deepLink)
            }
            // A notification id alone is enough to set the inbox flag here, even when openInbox is
            // false.
            if (openInbox || !notificationId.isNullOrBlank()) {
                putExtra(EXTRA_OPEN_INBOX, true)
            }
        }
        // requestCode keeps PendingIntents for the same activity apart. With FLAG_UPDATE_CURRENT,
        // an equal code would replace the extras of an earlier notification's intent.
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * The default id is the current time in milliseconds modulo Int.MAX_VALUE, so 1700000000000
     * becomes 1340435223. The same id is used as the PendingIntent request code. Two calls in the
     * same millisecond share an id, and the later notification replaces the earlier one.
     */
    fun show(
        context: Context,
        title: String,
        body: String,
        id: Int = (System.currentTimeMillis() % Int.MAX_VALUE).toInt(),
        appId: String? = null,
        type: String? = null,
        notificationId: String? = null,
        deepLink: String? = null,
    ) {
        ensureChannel(context)
        // openInbox is set when a notification id arrives without an app id, but openAppIntent
        // already sets the inbox flag for any notification id.
        val openInbox = !notificationId.isNullOrBlank() && appId.isNullOrBlank()
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title.ifBlank { "Mivolia Store" })
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(
                openAppIntent(
                    context = context,
                    appId = appId,
                    type = type,
                    notificationId = notificationId,
                    deepLink = deepLink,
                    openInbox = openInbox,
                    requestCode = id,
                ),
            )
            .build()
        // Any exception from notify is caught and discarded, so a failed post does not reach the
        // messaging service.
        runCatching {
            NotificationManagerCompat.from(context).notify(id, notification)
        }
    }

    fun showFromData(context: Context, data: Map<String, String>, fallbackTitle: String?, fallbackBody: String?) {
        // Each field accepts two key spellings, and the first one present wins. A missing type
        // becomes an empty string, which show then receives as null.
        val type = data["type"] ?: data["kind"] ?: ""
        val title = data["title"] ?: fallbackTitle ?: titleForType(type)
        // If neither the payload nor the notification has a body, nothing is shown.
        val body = data["body"] ?: data["message"] ?: fallbackBody ?: return
        show(
            context = context,
            title = title,
            body = body,
            appId = data["app_id"] ?: data["appId"],
            type = type.ifBlank { null },
            notificationId = data["notification_id"] ?: data["notificationId"],
            deepLink = data["deep_link"] ?: data["deepLink"],
        )
    }

    /**
     * Unrecognized types fall back to the store name, the same text that system gets.
     */
    fun titleForType(type: String): String = when (type) {
        "update", "app_update" -> "Доступно обновление"
        "news", "announcement", "promo" -> "Новости Store"
        "system" -> "Mivolia Store"
        else -> "Mivolia Store"
    }
}
