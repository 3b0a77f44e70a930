/*
 * Drives the Firebase messaging service under Robolectric and checks what it posts and where a tap
 * on it leads. push builds a RemoteMessage from data pairs only and hands it to a newly created
 * service. posted reads every notification from the shadow NotificationManager, and texts takes
 * the title and text out of its extras. tap relaunches MainActivity with the notification's saved
 * content intent, so Compose assertions then run on the screen it opened. One test polls the
 * server's device list until the new token shows as linked, and the last calls showFromData
 * directly to fix its fallback rules.
 */
package ru.mivolia.store.push

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.mivolia.store.MainActivity
import ru.mivolia.store.MivoliaStoreApplication
import ru.mivolia.store.R
import ru.mivolia.store.StoreTest
import ru.mivolia.store.data.WelcomePrefs

@RunWith(RobolectricTestRunner::class)
class PushTest : StoreTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<MivoliaStoreApplication>()
    /**
     * A getter, so each access builds and creates a new service instance, and every push goes to a
     * fresh one.
     */
    private val service get() = Robolectric.buildService(MivoliaFirebaseMessagingService::class.java).create().get()
    private val manager get() = app.getSystemService(NotificationManager::class.java)!!

    private fun posted() = shadowOf(manager).allNotifications

    /**
     * Only data entries are added and there is no notification payload, so anything posted comes
     * from the service's own handling of the data.
     */
    private fun push(vararg data: Pair<String, String>) = service.onMessageReceived(
        RemoteMessage.Builder("x@fcm").apply { data.forEach { (k, v) -> addData(k, v) } }.build(),
    )

    private fun texts(n: Notification) =
        n.extras.getCharSequence(Notification.EXTRA_TITLE).toString() to n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /** Taps [n] as the system does: its content intent starts MainActivity. */
    private fun tap(n: Notification) = ActivityScenario.launch<MainActivity>(shadowOf(n.contentIntent).savedIntent)

    private fun waitForText(text: String) = compose.waitUntil(timeoutMillis = 10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun dataPushIsPostedAndItsTapOpensTheAppDetail() {
        // Marks the welcome as seen so that the activity launched by the tap opens past it.
        WelcomePrefs(app).markWelcomeSeen()
        push("type" to "update", "app_id" to "mv-notes", "body" to "Вышла версия 1.3.0")
        // single() also asserts that the one push posted exactly one notification.
        val n = posted().single()
        assertEquals(PushNotifications.CHANNEL_ID, n.channelId)
        assertEquals(R.drawable.ic_notification, n.smallIcon.resId)
        // The data has no title, so the title comes from the update type, while the body text is
        // used unchanged.
        assertEquals("Доступно обновление" to "Вышла версия 1.3.0", texts(n))
        tap(n).use {
            waitForText("Заметки Миволия")
            // The detail is on top: the storefront with its bell is gone.
            assertTrue(compose.onAllNodesWithContentDescription("Уведомления").fetchSemanticsNodes().isEmpty())
            // A rotation recreates the activity with the same intent: the push is not handled again.
            it.recreate()
            // After recreation the bell is back, so the storefront is on top and the same intent
            // did not open the detail a second time.
            compose.waitForIdle()
            assertTrue(compose.onAllNodesWithContentDescription("Уведомления").fetchSemanticsNodes().isNotEmpty())
        }
    }

    @Test
    fun pushWithOnlyANotificationIdOpensTheInbox() {
        // There is no app_id or body: the text arrives under message, and the tap lands on the
        // inbox entry instead of an app detail.
        push("notification_id" to "n-games-week", "message" to "«Кубики»: 300 уровней головоломок.")
        tap(posted().single()).use { waitForText("Игра недели") }
    }

    @Test
    fun newTokenRegistersTheDeviceForTheSignedInUser() {
        signInApp()
        service.onNewToken("fcm-token-1")
        val devices = "${server.baseUrl}/api/store/notifications/devices?device_id=${app.api.deviceId}"
        // Matches the token field followed later in the same response by linked_user true, so an
        // unlinked registration does not count.
        val linked = "\"token\":\"fcm-token-1\".*\"linked_user\":true".toRegex()
        val deadline = System.currentTimeMillis() + 10_000
        // Polls the devices endpoint every 100 ms for up to ten seconds, because the test does not
        // await the registration that onNewToken starts. The final assertion fails if the deadline
        // passes first.
        while (!linked.containsMatchIn(URL(devices).readText()) && System.currentTimeMillis() < deadline) Thread.sleep(100)
        assertTrue(linked.containsMatchIn(URL(devices).readText()))
    }

    @Test
    fun showFromDataFallsBackForTitleAndBodyAndPostsNothingWithoutABody() {
        PushNotifications.showFromData(app, mapOf("kind" to "promo", "title" to "Акция"), "Заголовок", null)
        // A title alone is not enough: with no body in the data or the arguments, nothing is
        // posted.
        assertTrue(posted().isEmpty())
        PushNotifications.showFromData(app, mapOf("kind" to "promo", "message" to "Текст"), null, "Запасной")
        // The data's message wins over the fallback body argument, and with no title anywhere the
        // promo kind gets the fixed news title.
        assertEquals("Новости Store" to "Текст", texts(posted().single()))
        // Clears the posted list so that the next single() sees only the third notification.
        manager.cancelAll()
        PushNotifications.showFromData(app, mapOf("app_id" to "mv-notes"), "Заголовок", "Запасной")
        // The data has neither title nor body, so both argument values are used as given.
        assertEquals("Заголовок" to "Запасной", texts(posted().single()))
    }
}
