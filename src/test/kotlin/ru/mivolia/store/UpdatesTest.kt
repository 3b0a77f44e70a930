package ru.mivolia.store

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.mivolia.store.data.WelcomePrefs

@RunWith(RobolectricTestRunner::class)
class UpdatesTest : StoreTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<MivoliaStoreApplication>()

    /** FileProvider keeps each authority's roots in a static map; every test has its own cache dir. */
    @Before
    fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    private fun allowInstalls(allowed: Boolean) = shadowOf(app.packageManager).setCanRequestPackageInstalls(allowed)

    /** Starts the app on a device holding older catalog packages and opens the Обновления tab. */
    private fun openUpdates(): ActivityScenario<MainActivity> {
        // Marking the welcome seen makes the launch land on the tab bar instead of the welcome.
        WelcomePrefs(app).markWelcomeSeen()
        installDevicePackages()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Обновления").performClick()
        // Waits for one known entry so the update check has answered before any click.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Заметки Миволия").fetchSemanticsNodes().isNotEmpty() }
        return scenario
    }

    /**
     * Matches the Обновить button only under a node that also shows the title, which tells each
     * app's button apart.
     */
    private fun updateButtonOf(title: String) =
        compose.onNode(hasText("Обновить") and hasAnyAncestor(hasText(title)))

    /**
     * Accumulates across calls within one test, because nextStartedActivity removes each intent it
     * returns.
     */
    private val apks = mutableListOf<String>()

    /** APK names handed to the installer so far, in order. */
    private fun collectInstalls(): List<String> {
        // Drains the queue until it is empty; started activities that are not APK views are
        // dropped.
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            if (intent.action == Intent.ACTION_VIEW && intent.type == "application/vnd.android.package-archive") {
                // Only the file name is kept, for example ru.mivolia.notes.apk.
                apks += intent.data!!.lastPathSegment!!
            }
        }
        return apks
    }

    private fun installed(count: Int): List<String> {
        // Polls for up to 30 s and drains the queue on each poll; the returned list can hold more
        // than count.
        compose.waitUntil(30_000) { collectInstalls().size >= count }
        return apks
    }

    /** Answers the install-permission screen the app opened for a result. */
    private fun answerPermission(scenario: ActivityScenario<MainActivity>, allowed: Boolean) {
        scenario.onActivity { activity ->
            var request = shadowOf(activity).nextStartedActivityForResult
            // Skips any other activities started for a result until it reaches the unknown-sources
            // settings page.
            while (request.intent.action != Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) {
                request = shadowOf(activity).nextStartedActivityForResult
            }
            // The permission is set before the result is delivered, so the app sees the new state
            // when it handles the result.
            allowInstalls(allowed)
            // RESULT_CANCELED is sent whatever the answer, so the outcome hangs on the permission
            // flag and not on the result code.
            activity.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_CANCELED, null)
        }
        compose.waitForIdle()
    }

    @Test
    fun updateDownloadsReportsAndReachesInstaller() {
        allowInstalls(true)
        openUpdates()
        compose.onNodeWithText("12 → 1.3.0", substring = true).assertExists()
        // The update counter is read before the click; afterwards it must be one higher, showing
        // the app reported the update.
        val before = runBlocking { app.api.appStats("mv-notes") }.updates

        updateButtonOf("Заметки Миволия").performClick()

        assertEquals(listOf("ru.mivolia.notes.apk"), installed(1))
        // The APK was written into the cache's apk folder.
        assertTrue(app.cacheDir.resolve("apk/ru.mivolia.notes.apk").length() > 0)
        assertEquals(before + 1, runBlocking { app.api.appStats("mv-notes") }.updates)
    }

    @Test
    fun updateAllInstallsOneAfterAnotherInListOrder() {
        allowInstalls(true)
        openUpdates()
        val device = setOf("ru.mivolia.notes", "ru.mivolia.weather", "org.example.keyboard")
        // The expected order is the catalog's first page, filtered to the three installed
        // packages.
        val order = runBlocking { app.api.listApps(limit = 120) }.map { it.packageName }.filter { it in device }

        compose.onNodeWithText("Обновить все").performClick()

        assertEquals(order.map { "$it.apk" }, installed(3))
    }

    @Test
    fun pendingUpdateResumesOnlyAfterPermissionGrant() {
        allowInstalls(false)
        val scenario = openUpdates()

        updateButtonOf("Заметки Миволия").performClick()
        answerPermission(scenario, allowed = false)
        // After a refusal nothing reaches the installer, and the update button is still there.
        assertEquals(emptyList<String>(), collectInstalls())
        updateButtonOf("Заметки Миволия").assertExists()

        // The second try, with the permission granted, resumes the pending update and installs it.
        updateButtonOf("Заметки Миволия").performClick()
        answerPermission(scenario, allowed = true)
        assertEquals(listOf("ru.mivolia.notes.apk"), installed(1))
    }
}
