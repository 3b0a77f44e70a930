/*
 * Checks search reached from the storefront: a known word lists the notes app with an open action
 * and no unrelated apps, and an unknown word shows the empty state. Before each test the device
 * packages are installed, the welcome is marked seen and the activity is recreated, so it starts
 * on the storefront.
 */
package ru.mivolia.store.ui.store

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.mivolia.store.MainActivity
import ru.mivolia.store.StoreTest
import ru.mivolia.store.data.WelcomePrefs

/** Search opened from the storefront's search entry, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class SearchTest : StoreTest() {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun skipWelcome() {
        installDevicePackages()
        WelcomePrefs(compose.activity).markWelcomeSeen()
        // The rule has already launched the activity, so it is recreated to pick up the saved
        // welcome flag.
        compose.activityRule.scenario.recreate()
    }

    private fun waitForText(text: String) = compose.waitUntil(timeoutMillis = 10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun queryShowsMatchesAndUnknownWordShowsEmpty() {
        waitForText("Поиск в Ventora")
        compose.onNodeWithText("Поиск в Ventora").performClick()
        // The search field is the only node that accepts text input.
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("заметки")
        waitForText("Заметки Миволия")
        // The notes app is on the device, so its chip opens it.
        waitForText("Открыть")
        compose.onAllNodesWithText("Шахматы").assertCountEquals(0)

        // Replacement clears the previous query instead of appending to it.
        field.performTextReplacement("квазар")
        waitForText("Ничего не найдено")
        compose.onAllNodesWithText("Заметки Миволия").assertCountEquals(0)
    }
}
