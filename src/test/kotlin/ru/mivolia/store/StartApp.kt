package ru.mivolia.store

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.time.Duration
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import ru.mivolia.store.push.MivoliaFirebaseMessagingService

/**
 * The start: the app on a phone against the store stand-in, with stubs/data/device.json installed. Left out of
 * the plain test run: `mvn -B -q test -Dtest=StartApp -Dsteps="click:Открыть витрину;click:Профиль;back"`.
 * Steps (";"): `click:<text or description>`, `type:<text>`, `back`, `wait:<ms>`, and the host's parts:
 * `signin[:email]` (the ID service's page), `token:<value>` and `push:k=v,k=v` (FCM), `tapnotification`,
 * `allowinstall` (the system's "install unknown apps" page). After the launch and each step it prints the
 * screen's texts and saves target/start/step-N.png.
 */
@RunWith(RobolectricTestRunner::class)
// A phone 320 dp wide: wider windows make Robolectric loop on a dialog holding a text field (its issue 8460).
@Config(qualifiers = "w320dp-h690dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : StoreTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var activity: ActivityController<MainActivity>
    private var toasts = 0
    private val app get() = ApplicationProvider.getApplicationContext<MivoliaStoreApplication>()
    private val fcm by lazy { Robolectric.buildService(MivoliaFirebaseMessagingService::class.java).create().get() }

    @Test
    fun start() {
        val steps = System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
        steps.firstOrNull { it.substringBefore(':') !in KINDS }?.let {
            fail("Unknown step \"$it\"; steps are ${KINDS.joinToString()} (see StartApp)")
        }
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        installDevicePackages()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        show(0, "launch")
        steps.forEachIndexed { i, step ->
            perform(step.substringBefore(':'), step.substringAfter(':', ""))
            show(i + 1, step)
        }
    }

    private fun perform(kind: String, arg: String) {
        when (kind) {
            "click" -> find(arg).apply { runCatching { performScrollTo() } }.performClick()
            "type" -> {
                val focused = compose.onAllNodes(hasSetTextAction() and isFocused())
                val fields = if (focused.fetchSemanticsNodes().isEmpty()) compose.onAllNodes(hasSetTextAction()) else focused
                if (fields.fetchSemanticsNodes().isEmpty()) fail("No text field to type into")
                fields[0].performTextInput(arg)
            }
            "back" -> compose.runOnUiThread { activity.get().onBackPressedDispatcher.onBackPressed() }
            "wait" -> {
                // The app's clock and the network's both move on.
                compose.mainClock.advanceTimeBy(arg.toLong())
                Thread.sleep(arg.toLong())
            }
            "signin" -> {
                val token = server.signIn(arg.ifBlank { "demo@mivolia.ru" })
                // StoreCookies' host, where the service's page leaves the store cookie.
                CookieManager.getInstance().setCookie("https://appcatalog.example", "mivolia_store_user=$token; Path=/")
                views().filterIsInstance<WebView>().forEach { shadowOf(it).webViewClient?.onPageFinished(it, it.url) }
            }
            "token" -> fcm.onNewToken(arg)
            "push" -> {
                // A second later than the last message, as FCM delivers them.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                val data = arg.split(',').filter { '=' in it }.associate { it.substringBefore('=').trim() to it.substringAfter('=') }
                fcm.onMessageReceived(RemoteMessage.Builder("store@fcm.googleapis.com").setData(data).build())
            }
            "allowinstall" -> {
                // The system's "install unknown apps" page: the user allows it and comes back.
                shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
                val page = shadowOf(activity.get()).nextStartedActivityForResult ?: return fail("No settings page was opened")
                shadowOf(activity.get()).receiveResult(page.intent, Activity.RESULT_OK, null)
            }
            "tapnotification" -> {
                val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications
                    .maxByOrNull { it.postTime } ?: return fail("No notification was posted")
                activity.newIntent(shadowOf(posted.notification.contentIntent).savedIntent)
            }
        }
    }

    /** The node showing [text] (exactly, else as a part), scrolled into view if a list holds it; waits up to 10 s. */
    private fun find(text: String): SemanticsNodeInteraction {
        val exact = hasText(text) or hasContentDescription(text)
        val part = hasText(text, substring = true) or hasContentDescription(text, substring = true)
        repeat(50) { round ->
            listOf(exact, part).forEach { m -> compose.onAllNodes(m).takeIf { it.fetchSemanticsNodes().isNotEmpty() }?.let { return it[0] } }
            // After 3 s of loading, look for it further down the lists.
            val lists = compose.onAllNodes(hasScrollToNodeAction())
            if (round >= 15) lists.fetchSemanticsNodes().indices.forEach { runCatching { lists[it].performScrollToNode(part) } }
            Thread.sleep(200)
            compose.waitForIdle()
        }
        fail("Nothing shows \"$text\"")
        error("unreachable")
    }

    private fun show(n: Int, step: String) {
        // Network calls run on IO threads for real: give them time to land.
        repeat(4) { compose.waitForIdle(); Thread.sleep(400) }
        compose.waitForIdle()
        println("== step $n: $step")
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(false).forEach { texts(it).forEach(::println) }
        ShadowToast.getTextOfLatestToast()?.takeIf { ShadowToast.shownToastCount() > toasts }?.let { println("(toast: $it)") }
        toasts = ShadowToast.shownToastCount()
        // What the app handed to other apps (installer, settings, an installed app).
        generateSequence { shadowOf(app).nextStartedActivity }.toList().asReversed().forEach { println("(started: ${it.action} ${it.component?.className ?: it.data ?: it.`package`})") }
        val decor = activity.get().window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread {
            val canvas = Canvas(bitmap)
            // Dialogs (centred, over a dimmed screen) and menus over the activity.
            decor.draw(canvas)
            WindowManagerGlobal.getInstance().windowViews.filter { it.isShown && it !== decor }.forEach { v ->
                val lp = v.layoutParams as WindowManager.LayoutParams
                if (lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb((lp.dimAmount * 255).toInt(), 0, 0, 0))
                val centred = lp.gravity == Gravity.CENTER
                canvas.save()
                canvas.translate((if (centred) (decor.width - v.width) / 2 else lp.x).toFloat(), (if (centred) (decor.height - v.height) / 2 else lp.y).toFloat())
                v.draw(canvas)
                canvas.restore()
            }
        }
        val file = File("target/start/step-$n.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("(screenshot: $file)")
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf("«$it»") }.orEmpty() +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" } +
            node.children.flatMap(::texts)

    private fun views(): List<View> {
        fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } }.orEmpty())
        return WindowManagerGlobal.getInstance().windowViews.flatMap(::all)
    }

    private companion object {
        val KINDS = listOf("click", "type", "back", "wait", "signin", "token", "push", "allowinstall", "tapnotification")
    }
}
