package ru.mivolia.store.data

import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.mivolia.store.MivoliaStoreApplication
import ru.mivolia.store.StoreTest
import ru.mivolia.store.stubs.StoreServer

@RunWith(RobolectricTestRunner::class)
class ApiClientTest : StoreTest() {
    private val app get() = ApplicationProvider.getApplicationContext<MivoliaStoreApplication>()
    private val api get() = app.api

    private suspend fun apiError(block: suspend () -> Unit): ApiException {
        try { block() } catch (e: ApiException) { return e }
        // fail throws, so the following throw only satisfies the return type.
        fail("no ApiException"); throw AssertionError()
    }

    @Test
    fun catalogFiltersAndKeepsTheFirstPageFor90Seconds() = runBlocking {
        val own = StoreServer().start()
        val client = ApiClient(app.sessions, app.deviceIds, own.baseUrl)
        // The cache is empty before the first call.
        assertNull(client.peekHomeCatalog())
        // A limit of 120 is the call whose result peekHomeCatalog returns afterwards.
        val first = client.listApps(limit = 120)
        assertTrue(first.size > 10)
        assertEquals(first.map { it.id }, client.peekHomeCatalog()?.map { it.id })
        assertTrue(client.listApps(category = "games").all { it.category == "games" })
        // A partial-word query yields only mv-weather.
        assertEquals(listOf("mv-weather"), client.listApps(query = "погод").map { it.id })
        own.close()
        // The first page now comes from the cache; anything else needs the server.
        assertEquals(first.size, client.listApps(limit = 120).size)
        // forceRefresh bypasses the cache, so the closed server surfaces as an IOException.
        try { client.listApps(limit = 120, forceRefresh = true); fail("served without a server") } catch (_: java.io.IOException) {}
    }

    @Test
    fun detailStatsAndTheErrorBody() = runBlocking {
        val detail = api.appDetail("mv-notes")
        assertEquals("ru.mivolia.notes", detail.app.packageName)
        // Releases come newest first: 14, then 12.
        assertEquals(listOf(14, 12), detail.releases.map { it.versionCode })
        assertTrue(api.appStats("mv-notes").viewsResolved > 0)
        val e = apiError { api.appDetail("no-such-app") }
        assertEquals(404, e.status)
        assertEquals("not_found", e.code)
        // The error body's status, code and message are all carried into the exception.
        assertEquals("Приложение не найдено", e.message)
    }

    @Test
    fun reviewsNeedASessionAndTheAppInTheLibrary() = runBlocking {
        // Without a session, the server refuses with unauthorized.
        assertEquals("unauthorized", apiError { api.submitReview("mv-notes", 5, "ok") }.code)
        signInApp()
        // mv-chat is not in the signed-in user's library, so a review of it is refused.
        assertEquals("not_in_library", apiError { api.submitReview("mv-chat", 4, "ok") }.code)
        val sent = api.submitReview("mv-notes", 4, "  Удобно  ")
        // The stored body comes back trimmed.
        assertEquals("Удобно", sent.review.body)
        val list = api.listReviews("mv-notes")
        assertEquals(sent.review.id, list.reviews.first().id)
        assertTrue(list.viewer!!.reviewed)
        assertEquals(list.stats!!.ratingCount, sent.stats!!.ratingCount)
    }

    @Test
    fun installEventCountsAndAddsToTheSignedInLibrary() = runBlocking {
        val installs = api.appStats("mv-chat").installsResolved
        signInApp()
        // After sign-in, the install event also links the app to this user.
        api.trackEvent("install", appId = "mv-chat", packageName = "ru.mivolia.chat", versionCode = 210, versionName = "2.10")
        assertEquals(installs + 1, api.appStats("mv-chat").installsResolved)
        // The library entry keeps the version code sent with the event.
        val entry = api.storeAccount().library.single { it.appId == "mv-chat" }
        assertEquals(210, entry.installedVersionCode)
    }

    @Test
    fun eventsAreSentOnceMoreAfterAFailure() = runBlocking {
        val calls = AtomicInteger()
        // Port 0 picks a free port; the first call gets a 503 and later calls get a 200.
        val flaky = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/api/store/events") { ex ->
                val ok = calls.incrementAndGet() > 1
                val body = (if (ok) """{"ok":true,"accepted":1}""" else """{"error":"busy"}""").toByteArray()
                ex.sendResponseHeaders(if (ok) 200 else 503, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        val client = ApiClient(app.sessions, app.deviceIds, "http://127.0.0.1:${flaky.address.port}")
        val response = client.postEvents(listOf(StoreEvent(type = "download", app_id = "mv-chat")))
        flaky.stop(0)
        // Two calls arrive: the 503, then one retry that succeeds.
        assertEquals(2, calls.get())
        assertEquals(1, response.accepted)
    }

    @Test
    fun notificationsMarkOneThenAll() = runBlocking {
        val list = api.listNotifications(limit = 80)
        val unread = api.unreadNotificationsCount()
        assertEquals(list.unreadCount, unread)
        val first = list.notifications.first { !it.read }
        // Marking one notification read lowers the unread count by exactly one.
        assertEquals(unread - 1, api.markNotificationsRead(id = first.id).unreadCount)
        assertTrue(api.listNotifications().notifications.single { it.id == first.id }.read)
        // Marking all read brings the count to zero.
        assertEquals(0L, api.markNotificationsRead(all = true).unreadCount)
    }

    @Test
    fun pushDeviceRegistersAndUnregisters() = runBlocking {
        fun devices() = OkHttpClient().newCall(
            Request.Builder().url("${server.baseUrl}/api/store/notifications/devices?device_id=${api.deviceId}").build(),
        ).execute().use { it.body!!.string() }
        // Nobody is signed in, so the device is not linked to a user.
        assertFalse(api.registerPush("tok-1").linkedUser)
        assertTrue(devices().contains("tok-1"))
        api.unregisterPush("tok-1")
        assertFalse(devices().contains("tok-1"))
    }

    @Test
    fun updatesCheckAndApkDownloadWithProgress() = runBlocking {
        // Only notes at 12 has an update; chat at 210 is current, so single() holds.
        val update = api.checkUpdates(listOf("ru.mivolia.notes" to 12, "ru.mivolia.chat" to 210)).updates.single()
        assertEquals(14, update.latestVersionCode)
        val progress = mutableListOf<Pair<Long, Long>>()
        // Progress reports (downloaded, total) pairs; the last pair equals the file length in both
        // fields.
        val file = api.downloadApk(update.apkKey!!, File.createTempFile("notes", ".apk")) { d, t -> progress += d to t }
        assertEquals(file.length(), progress.last().first)
        assertEquals(file.length(), progress.last().second)
        assertNotNull(update.title)
    }
}
