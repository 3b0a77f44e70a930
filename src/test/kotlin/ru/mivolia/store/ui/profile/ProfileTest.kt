/*
 * Exercises the profile, library, my-reviews and about screens inside MainActivity by replacing
 * its content with one screen at a time. Where a screen needs the session, it reads it live from
 * the application's session store. The callbacks are plain counters or captured ids, so each test
 * checks which callback a tap invoked and how often. Network-backed content is awaited with
 * waitForText, which matches substrings and allows ten seconds. Sign-in and expired cookies are
 * arranged through signInApp and the session store between steps. The last test calls the helpers
 * buildLibraryItems and librarySections without any UI.
 */
package ru.mivolia.store.ui.profile

import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.mivolia.store.MainActivity
import ru.mivolia.store.MivoliaStoreApplication
import ru.mivolia.store.StoreTest
import ru.mivolia.store.data.StoreLibraryEntry

@RunWith(RobolectricTestRunner::class)
class ProfileTest : StoreTest() {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app get() = compose.activity.application as MivoliaStoreApplication

    /**
     * substring = true lets labels such as a heading with an appended count match by their leading
     * words.
     */
    private fun waitForText(text: String) = compose.waitUntil(timeoutMillis = 10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun profileSignsInShowsStatsAndSignsOut() {
        installDevicePackages()
        var auth = 0
        var logouts = 0
        var opened: String? = null
        // setContent has to run on the UI thread, and it replaces whatever MainActivity had
        // composed.
        compose.runOnUiThread {
            compose.activity.setContent {
                // Collecting the session flow makes the screen recompose when signInApp or logout
                // changes the session.
                val session by app.sessions.session.collectAsState()
                // In order, the positional lambdas after the session are sign-in, sign-out,
                // open-app, and then six no-op callbacks that this test does not use.
                ProfileScreen(
                    app.api, session, { auth++ }, { app.api.logout(); logouts++ },
                    { opened = it }, {}, {}, {}, {}, {}, {},
                )
            }
        }
        compose.onNodeWithText("Вы не вошли").assertExists()
        compose.onNodeWithText("Войти").performClick()
        // Here the sign-in button only calls the callback; the session itself is created later
        // through signInApp.
        assertEquals(1, auth)
        // Notes, weather and the keyboard are on the device in older versions.
        waitForText("Обновления · 3")
        // performScrollTo brings the row into view before the click, and the open callback
        // receives the app id rather than the package name.
        compose.onNodeWithText("Погода рядом").performScrollTo().performClick()
        assertEquals("mv-weather", opened)

        // Signing in after the screen is composed shows that the collected session alone drives
        // the switch to the account's stats.
        signInApp()
        waitForText("Средняя оценка")
        compose.onNodeWithText("Анна Демина").assertExists()
        // The demo account holds three apps.
        compose.onNodeWithText("3").assertExists()
        // The sign-out lambda calls api.logout and counts the call; waiting for the signed-out
        // text shows that the screen followed the session back.
        compose.onNodeWithText("Выйти из аккаунта").performScrollTo().performClick()
        waitForText("Вы не вошли")
        assertEquals(1, logouts)
    }

    @Test
    fun libraryJoinsAccountWithDevice() {
        installDevicePackages()
        var opened: String? = null
        var updates = 0
        compose.runOnUiThread {
            compose.activity.setContent {
                val session by app.sessions.session.collectAsState()
                // The screen is told only whether a session exists; the last two callbacks record
                // opened app ids and update taps.
                LibraryScreen(app.api, session != null, {}, { opened = it }, {}, { updates++ })
            }
        }
        // Before sign-in the screen offers sign-in instead of a library.
        compose.onNodeWithText("Войти через Mivolia ID").assertExists()
        signInApp()
        waitForText("Шахматы")
        // Notes and weather are on the device in older versions; chess is not installed.
        compose.onNodeWithText("Доступны обновления").assertExists()
        compose.onNodeWithText("Обновление: 1.2.0 → 1.3.0").assertExists()
        compose.onNodeWithText("Не установлены").assertExists()
        // No library app is on the device at its latest version, so the installed section is left
        // out entirely.
        compose.onNodeWithText("Установлены").assertDoesNotExist()
        compose.onNodeWithText("Шахматы").performClick()
        assertEquals("mv-chess", opened)
        // Several rows can offer an update, so tapping the first one is enough to check that the
        // callback runs once.
        compose.onAllNodesWithText("Обновить").onFirst().performClick()
        assertEquals(1, updates)
    }

    @Test
    fun libraryRetriesAndShowsAnEmptyLibrary() {
        // The saved cookie is rejected, so the first load fails with the expired-session message
        // even though the screen is told a session exists.
        app.sessions.saveStoreSession("mivolia_store_user=expired")
        var back = 0
        compose.runOnUiThread {
            compose.activity.setContent { LibraryScreen(app.api, true, { back++ }, {}, {}, {}) }
        }
        waitForText("Сессия витрины истекла")
        // After a sign-in with a fresh account, the retry succeeds with an empty library, whose
        // call to action leads back to the storefront.
        signInApp("new@mivolia.ru")
        compose.onNodeWithText("Повторить").performClick()
        waitForText("В витрину")
        compose.onNodeWithText("В витрину").performClick()
        assertEquals(1, back)
    }

    @Test
    fun myReviewsRetryShowsPostedReview() {
        app.sessions.saveStoreSession("mivolia_store_user=expired")
        var opened: String? = null
        compose.runOnUiThread {
            compose.activity.setContent { MyReviewsScreen(app.api, true, {}, { opened = it }, {}) }
        }
        waitForText("Сессия витрины истекла")
        signInApp()
        // The review is posted outside the screen, so only the retry's reload can bring it onto
        // the page.
        runBlocking { app.api.submitReview("mv-chess", 5, "Хороший шахматный движок") }
        compose.onNodeWithText("Повторить").performClick()
        waitForText("Хороший шахматный движок")
        // A score of 5 is shown as five filled stars.
        compose.onNodeWithText("★★★★★").assertExists()
        compose.onNodeWithText("Шахматы").performClick()
        assertEquals("mv-chess", opened)
    }

    @Test
    @Config(qualifiers = "w320dp-h320dp")
    fun aboutOpensAtSection() {
        // On a 320dp square screen, opening at section 0 leaves the libraries heading off screen,
        // while opening at section 2 brings it into view.
        var back = 0
        compose.runOnUiThread { compose.activity.setContent { AboutScreen(0) {} } }
        compose.onNodeWithText("Mivolia Store 1.6.6", substring = true).assertIsDisplayed()
        compose.onNodeWithText("Открытые библиотеки").assertIsNotDisplayed()
        // The trailing lambda is the back action, so it is counted here.
        compose.runOnUiThread { compose.activity.setContent { AboutScreen(2) { back++ } } }
        compose.onNodeWithText("Открытые библиотеки").assertIsDisplayed()
        compose.onNodeWithContentDescription("Назад").performClick()
        assertEquals(1, back)
    }

    @Test
    fun libraryItemsAndSections() {
        // Each entry's package is p.<id>, which matches the keys of the installed-version map
        // below.
        fun entry(id: String, title: String, at: String, latest: Int?) =
            StoreLibraryEntry(appId = id, title = title, packageName = "p.$id", updatedAt = at, latestVersionCode = latest)
        val items = buildLibraryItems(
            listOf(
                entry("a", "Бета", "2025-01-01", 5),
                entry("b", "альфа", "2025-03-01", 5),
                entry("c", "Гамма", "2025-02-01", 5),
                entry("d", "Дельта", "2025-04-01", 7),
                entry("e", "Эхо", "2025-05-01", null),
            ),
            mapOf("p.a" to 5L, "p.b" to 3L, "p.c" to 4L, "p.e" to 1L),
        )
        // Newest first; the device's version against the latest one decides the update.
        assertEquals(listOf("e", "d", "b", "c", "a"), items.map { it.appId })
        // Only d has no installed version. b at 3 and c at 4 are below their latest 5 and so have
        // updates; a at 5 equals 5, and e has no latest version, so neither has one.
        assertEquals(listOf(true, false, true, true, true), items.map { it.installed })
        assertEquals(listOf(false, false, true, true, false), items.map { it.updateAvailable })
        // a is the oldest entry and is installed at its latest version, 5.
        assertEquals("Установлена версия 5", items.last().versionLabel)
        val (updates, installed, notInstalled) = librarySections(items)
        // Each section is sorted by title ignoring case: Бета comes before Эхо although e is
        // newer, and lowercase альфа comes before Гамма.
        assertEquals(listOf("альфа", "Гамма"), updates.map { it.title })
        assertEquals(listOf("Бета", "Эхо"), installed.map { it.title })
        assertEquals(listOf("Дельта"), notInstalled.map { it.title })
    }
}
