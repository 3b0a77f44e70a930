/*
 * Checks the storefront tab on a fixed phone-sized screen: the home sections load, category chips
 * filter the catalog or show an empty message, and with all categories selected the list scrolls
 * down to the category carousels. The welcome is skipped by marking it seen and recreating the
 * activity the rule already launched.
 */
package ru.mivolia.store.ui.store

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.mivolia.store.MainActivity
import ru.mivolia.store.StoreTest
import ru.mivolia.store.data.WelcomePrefs

/** The storefront tab as the app opens it, against the stand-in's catalog. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StorefrontTest : StoreTest() {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun skipWelcome() {
        WelcomePrefs(compose.activity).markWelcomeSeen()
        compose.activityRule.scenario.recreate()
    }

    private fun waitForText(text: String) = compose.waitUntil(timeoutMillis = 10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Requires a clickable node with that title, so a chip is chosen over plain text with the same
     * words, and it is scrolled into view before the click.
     */
    private fun chip(title: String) =
        compose.onNode(hasText(title) and hasClickAction()).performScrollTo().performClick()

    @Test
    fun sectionsAndCategoryChips() {
        waitForText("Всё лучшее сразу")
        compose.onAllNodesWithText("Заметки Миволия").onFirst().assertExists()

        // A category chip keeps that category's apps only; an empty one says so.
        chip("Игры")
        waitForText("Шахматы")
        compose.onAllNodesWithText("Кубики").onFirst().assertExists()
        // The filter takes effect after recomposition, so the removal of notes is waited for
        // rather than asserted at once.
        compose.waitUntil { compose.onAllNodesWithText("Заметки Миволия").fetchSemanticsNodes().isEmpty() }
        chip("Финансы")
        waitForText("В этой категории пока пусто")

        // Back to all: the category carousels come last (Соцсети as an icon strip, Медиа as chips).
        chip("Все")
        // Takes the first container that can scroll to a child node; performScrollToNode fails
        // unless each carousel's entry can be reached in it.
        val list = compose.onAllNodes(hasScrollToNodeAction()).onFirst()
        list.performScrollToNode(hasText("Форум"))
        list.performScrollToNode(hasText("Подкасты"))
    }
}
