/*
 * Runs the full MainActivity against the server to check the inbox. Tapping one notification marks
 * it read and opens its linked app, and read-all clears the rest. Each tap first waits up to ten
 * seconds for its target. Unread counts are fetched from the API with runBlocking, so they show
 * the server's state rather than the screen's.
 */
package ru.mivolia.store.ui.store

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.mivolia.store.MainActivity
import ru.mivolia.store.MivoliaStoreApplication
import ru.mivolia.store.StoreTest
import ru.mivolia.store.data.WelcomePrefs

@RunWith(RobolectricTestRunner::class)
class InboxTest : StoreTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<MivoliaStoreApplication>()
    /**
     * This is the storefront's bell, so its count also shows whether the storefront is on screen.
     */
    private val bell = hasContentDescription("Уведомления")

    private fun unreadAtStore() = runBlocking { app.api.unreadNotificationsCount() }

    private fun count(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().size

    private fun tap(m: SemanticsMatcher) {
        compose.waitUntil(timeoutMillis = 10_000) { count(m) > 0 }
        compose.onNode(m).performClick()
    }

    @Test
    fun tapMarksOneReadAndOpensItsAppThenReadAllMarksTheRest() {
        WelcomePrefs(app).markWelcomeSeen()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            tap(bell)
            tap(hasText("Игра недели"))
            // The detail of the linked app (mv-puzzle) replaces the inbox, not the storefront.
            compose.waitUntil(timeoutMillis = 10_000) { count(hasText("Кубики")) > 0 }
            assertEquals(0, count(bell))
            // The tap read one notification, which leaves three unread at the server.
            assertEquals(3L, unreadAtStore())

            // Back returns from the detail to the storefront, where the bell can be tapped again.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            tap(bell)
            tap(hasText("Прочитать все"))
            // The read-all action disappears once nothing is unread.
            compose.waitUntil(timeoutMillis = 10_000) { count(hasText("Прочитать все")) == 0 }
            assertEquals(0L, unreadAtStore())
        }
    }
}
