package ru.mivolia.store

import android.webkit.CookieManager
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.mivolia.store.data.ApiException
import ru.mivolia.store.data.StoreCookies
import ru.mivolia.store.data.WelcomePrefs
import ru.mivolia.store.ui.auth.AuthScreen

@RunWith(RobolectricTestRunner::class)
class WelcomeAuthTest : StoreTest() {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app get() = compose.activity.application as MivoliaStoreApplication

    /**
     * Matches by substring and polls for up to 10 s.
     */
    private fun waitForText(text: String) = compose.waitUntil(timeoutMillis = 10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Shows the real sign-in screen and opens the store's sign-in page in it. */
    private fun openSignInPage(onAuthenticated: () -> Unit) {
        // The second argument is an empty lambda; the tests observe only onAuthenticated.
        compose.runOnUiThread { compose.activity.setContent { AuthScreen(app.api, {}, onAuthenticated) } }
        compose.onNodeWithText("Войти через Mivolia ID").performClick()
    }

    /** Plays the ID service's page: it leaves the store user cookie in the WebView's jar. */
    private fun pageSetsCookie(token: String) =
        CookieManager.getInstance().setCookie("https://appcatalog.example", "${StoreCookies.USER_COOKIE}=$token")

    @Test
    fun firstLaunchWelcomeOpensStorefrontAndIsRemembered() {
        // The catalog total comes from the stand-in.
        waitForText("в каталоге")
        // Clicking the main button must both open the storefront and store the seen flag.
        compose.onNodeWithText("Открыть витрину").performClick()
        compose.onNodeWithText("Витрина").assertExists()
        assertTrue(WelcomePrefs(app).isWelcomeSeen())
        // Recreating the activity checks that the flag is read back: the storefront shows and the
        // welcome does not.
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("Витрина").assertExists()
        compose.onNodeWithText("Открыть витрину").assertDoesNotExist()
    }

    @Test
    fun signInThroughStoreIdEndsSignedIn() {
        var authenticated = false
        openSignInPage { authenticated = true }
        pageSetsCookie(server.signIn("demo@mivolia.ru"))
        compose.waitUntil(timeoutMillis = 10_000) { authenticated }
        val session = app.sessions.session.value!!
        assertEquals("demo@mivolia.ru", session.email)
        assertEquals("Анна Демина", session.displayName)
    }

    @Test
    fun refusedCookieLeavesSignedOutWithMessageAndRetryWorks() {
        var authenticated = false
        openSignInPage { authenticated = true }
        pageSetsCookie("unknown")
        waitForText("Не удалось подтвердить вход")
        assertNull(app.sessions.session.value)
        // The failed attempt leaves no session and no store user cookie behind.
        assertFalse(StoreCookies.hasStoreUserCookie())
        // A second try with a cookie the stand-in knows goes through.
        compose.onNodeWithText("Войти через Mivolia ID").assertIsEnabled().performClick()
        pageSetsCookie(server.signIn("demo@mivolia.ru"))
        compose.waitUntil(timeoutMillis = 10_000) { authenticated }
        assertEquals("demo@mivolia.ru", app.sessions.session.value?.email)
    }

    @Test
    fun signOutEndsTheSession() {
        signInApp()
        // Keeps the cookie so it can be replayed once the session has ended.
        val cookie = app.sessions.session.value!!.cookie
        runBlocking { app.api.logout() }
        assertNull(app.sessions.session.value)
        // The stand-in ended the session, so the old cookie no longer signs in.
        assertThrows(ApiException::class.java) { runBlocking { app.api.completeStoreLogin(cookie) } }
    }
}
