/*
 * Launches MainActivity on a fresh Robolectric app and waits up to 10 s for the welcome's main
 * button text; the test fails if it never appears.
 */
package ru.mivolia.store

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest : StoreTest() {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstLaunchShowsWelcome() {
        compose.waitUntil(timeoutMillis = 10_000) {
            compose.onAllNodesWithText("Открыть витрину").fetchSemanticsNodes().isNotEmpty()
        }
    }
}
