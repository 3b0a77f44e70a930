/*
 * Hosts the store's Compose screen, turns push-notification intents into navigation requests and
 * keeps push registration in step with the permission, lifecycle and login session. An intent from
 * launch or onNewIntent goes into observable state. A LaunchedEffect reads its extras, sets either
 * an app id or an inbox counter that MainScreen watches, and then clears the state. Push sync runs
 * on the IO dispatcher at creation, on resume, after the permission dialog, on every session
 * cookie change and after logout.
 */
package ru.mivolia.store

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.mivolia.store.ui.main.MainScreen
import ru.mivolia.store.ui.theme.MivoliaTheme
import ru.mivolia.store.util.enableHighRefreshRate

class MainActivity : ComponentActivity() {
    /**
     * The callback ignores whether permission was granted and just runs an unforced push sync.
     */
    private val permissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        syncPush()
    }
    /**
     * Backed by Compose state, so assigning a new intent restarts the LaunchedEffect keyed on it;
     * null means nothing is left to handle.
     */
    private var pendingPushIntent by mutableStateOf<Intent?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        enableHighRefreshRate()
        val app = application as MivoliaStoreApplication
        maybeRequestNotifications()
        syncPush(force = true)
        // A recreated activity (after a rotation) has handled its intent already.
        if (savedInstanceState == null) pendingPushIntent = intent
        setContent {
            val systemDark = isSystemInDarkTheme()
            // Each inbox request increments this counter, so two pushes in a row still give
            // MainScreen distinct values, e.g. 0, then 1, then 2.
            val openInboxTick = remember { mutableIntStateOf(0) }
            val openAppId = remember { mutableStateOf<String?>(null) }
            val pushIntent = pendingPushIntent
            // Открытие приложения или входящих из пуш-уведомления
            LaunchedEffect(pushIntent) {
                val push = pushIntent ?: return@LaunchedEffect
                // open_app_id wins over app_id, and any app id wins over the inbox, so a push with
                // both app_id and notification_id only opens the app.
                val targetAppId = push.getStringExtra("open_app_id") ?: push.getStringExtra("app_id")
                val wantsInbox = push.getBooleanExtra("open_inbox", false) ||
                    !push.getStringExtra("notification_id").isNullOrBlank()
                if (!targetAppId.isNullOrBlank()) {
                    openAppId.value = targetAppId
                } else if (wantsInbox) {
                    openInboxTick.intValue += 1
                }
                // Clearing the intent stops the same push from being handled twice; the restarted
                // effect sees null and returns early.
                pendingPushIntent = null
            }
            MivoliaTheme(darkTheme = systemDark) {
                // Runs after every composition, so bar icons turn dark on a light system theme and
                // light on a dark one.
                SideEffect {
                    val controller = WindowCompat.getInsetsController(window, window.decorView)
                    controller.isAppearanceLightStatusBars = !systemDark
                    controller.isAppearanceLightNavigationBars = !systemDark
                }
                val sessionState = app.sessions.session.collectAsStateWithLifecycle()
                // Keyed on the cookie, so login, logout or a changed cookie each force a
                // re-registration, besides the first composition.
                LaunchedEffect(sessionState.value?.cookie) {
                    withContext(Dispatchers.IO) { app.pushRegistrar.sync(force = true) }
                }
                Surface(modifier = Modifier.fillMaxSize()) {
                    MainScreen(
                        api = app.api,
                        session = sessionState.value,
                        logout = {
                            withContext(Dispatchers.IO) {
                                // Unregister failures are swallowed so logout still runs; errors
                                // from logout or the final sync reach MainScreen.
                                runCatching { app.pushRegistrar.unregister() }
                                app.api.logout()
                                app.pushRegistrar.sync(force = true)
                            }
                        },
                        openNotificationsRequest = openInboxTick.intValue,
                        openAppIdFromPush = openAppId.value,
                        onPushNavigationConsumed = { openAppId.value = null },
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        pendingPushIntent = intent
    }

    override fun onResume() {
        super.onResume()
        enableHighRefreshRate()
        syncPush()
    }

    private fun maybeRequestNotifications() {
        // Runtime notification permission exists only from Android 13 onward.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun syncPush(force: Boolean = false) {
        // Returns without syncing if the as? cast fails; the job dies with the activity, and sync
        // errors are discarded.
        val app = application as? MivoliaStoreApplication ?: return
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching { app.pushRegistrar.sync(force) }
        }
    }
}
