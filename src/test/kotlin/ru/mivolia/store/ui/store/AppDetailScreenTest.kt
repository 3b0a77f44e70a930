/*
 * Renders the app detail screen in a bare ComponentActivity and drives it against the test server.
 * The tests cover loading, screenshots, the install flow behind the unknown-sources permission,
 * rating and its refusals. A rule chain registers that activity with the shadow package manager
 * before the compose rule launches it. show composes the screen with no-op navigation apart from
 * an optional sign-in callback. waitFor polls for a text, and scrollTo finds the vertically
 * scrolling page and keeps scrolling until the wanted node exists. Started activities are taken
 * from the application's shadow, so each intent the screen fires is checked in order.
 */
package ru.mivolia.store.ui.store

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.mivolia.store.MivoliaStoreApplication
import ru.mivolia.store.StoreTest
import ru.mivolia.store.download.ApkInstaller

@RunWith(RobolectricTestRunner::class)
class AppDetailScreenTest : StoreTest() {
    /**
     * It is not a rule by itself; it runs only inside the chain below, so the activity is launched
     * after it has been registered.
     */
    private val compose = createAndroidComposeRule<ComponentActivity>()

    // The host activity of the screen is not in the app's manifest, so it is registered first.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(
        TestRule { base, _ ->
            object : Statement() {
                override fun evaluate() {
                    shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                    // base runs the compose rule and then the test body.
                    base.evaluate()
                }
            }
        },
    ).around(compose)

    private val app get() = ApplicationProvider.getApplicationContext<MivoliaStoreApplication>()

    /**
     * onOpenAuth does nothing by default; only the signed-out rating test passes its own callback.
     */
    private fun show(appId: String, onOpenAuth: () -> Unit = {}) =
        compose.setContent { AppDetailScreen(app.api, appId, onBack = {}, onOpenApp = {}, onOpenAuth = onOpenAuth) }

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Scrolls the page to the node, waiting while it loads. */
    private fun scrollTo(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // The matcher needs scroll-to-index support and a vertical axis range, which picks the
        // lazy page and leaves out horizontal strips such as the screenshots.
        val page = compose.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
        // performScrollToNode throws while the target is not yet in the list, so each failure is
        // caught and retried for up to ten seconds.
        compose.waitUntil(10_000) { runCatching { page.performScrollToNode(matcher) }.isSuccess }
        return compose.onNode(matcher)
    }

    private fun scrollTo(text: String) = scrollTo(hasText(text))

    @Test
    fun showsAppAndInstallsDownloadAfterPermission() {
        val pm = shadowOf(app.packageManager)
        // Without install permission, the download first asks for it.
        pm.setCanRequestPackageInstalls(false)
        show("mv-puzzle")
        waitFor("Кубики")
        compose.onNodeWithText("Студия Север").assertExists()
        scrollTo("Затягивает!")
        compose.onNodeWithText("Света").assertExists()

        // Opening a screenshot shows a viewer, and its close button has to be gone once it is
        // tapped.
        scrollTo(hasContentDescription("Скриншот 2")).performClick()
        compose.onNodeWithContentDescription("Закрыть").performClick()
        compose.onAllNodesWithContentDescription("Закрыть").assertCountEquals(0)

        scrollTo("Скачать").performClick()
        // The first activity started is the settings page for unknown sources.
        val ask = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.action)
        pm.setCanRequestPackageInstalls(true)
        // Permission is granted before the result arrives, and the code is CANCELED, yet the
        // install follows, so the screen checks the permission again instead of relying on the
        // result code.
        shadowOf(compose.activity).receiveResult(ask, Activity.RESULT_CANCELED, null)

        // Waits until the download has finished and the install intent has been started.
        compose.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The content URI names the package and version code 8, and the file behind it is not
        // empty.
        assertEquals("content://ru.mivolia.store.files/apk/ru.mivolia.puzzle-8.apk", install.data.toString())
        assertTrue(ApkInstaller.apkFile(app, "ru.mivolia.puzzle-8").length() > 0)
    }

    @Test
    fun signedInRatingUpdatesShownRating() {
        installDevicePackages()
        signInApp()
        show("mv-notes")
        // With notes on the device the button reads Обновить, which also shows that the details
        // have loaded.
        waitFor("Обновить")
        scrollTo("431 оценок")
        scrollTo("Оценить приложение").performClick()
        compose.onNodeWithContentDescription("Оценка 1").performClick()
        compose.onNode(hasText("Отзыв (необязательно)")).performTextInput("Пропали папки")
        compose.onNodeWithText("Отправить").performClick()
        // One new rating raises the count from 431 to 432, and the text of the review then appears
        // on the page.
        waitFor("432 оценок")
        scrollTo("Пропали папки")
    }

    @Test
    fun ratingAnAppOutsideTheLibraryAsksToDownloadFirst() {
        signInApp()
        // The user is signed in, but mv-words is not in the library, so the server refuses the
        // rating.
        show("mv-words")
        scrollTo("Оценить приложение").performClick()
        compose.onNodeWithContentDescription("Оценка 4").performClick()
        compose.onNodeWithText("Отправить").performClick()
        // The toast is read only after the UI is idle, checking again for up to ten seconds.
        compose.waitUntil(10_000) { compose.waitForIdle(); ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Сначала скачайте приложение", ShadowToast.getTextOfLatestToast())
        // The dialog stays open with the chosen score for another try.
        compose.onNodeWithText("Отправить").assertExists()
    }

    @Test
    fun signedOutRateOpensSignIn() {
        var asked = false
        show("mv-chess") { asked = true }
        scrollTo("Войти, чтобы оценить").performClick()
        assertTrue(asked)
    }
}
