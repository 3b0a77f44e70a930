package ru.mivolia.store.ui.auth

import android.annotation.SuppressLint
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.mivolia.store.data.ApiClient
import ru.mivolia.store.data.StoreCookies
import ru.mivolia.store.ui.components.IconColorGlow
import ru.mivolia.store.ui.components.MivoliaStoreBrand

/**
 * Sign-in with the store ID. The store's sign-in page opens in a WebView; once it has set the
 * store user cookie, the cookie header is confirmed through /api/store/auth/me
 * ([ApiClient.completeStoreLogin]) and [onAuthenticated] closes the screen.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun AuthScreen(api: ApiClient, onClose: () -> Unit, onAuthenticated: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The WebView's client outlives recompositions, so it reads the latest callback.
    val currentOnAuthenticated = rememberUpdatedState(onAuthenticated)
    val showWeb = remember { mutableStateOf(false) }
    val confirming = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // The sign-in page lives on the store origin; mediaUrl puts a root-relative path on the store
    // base.
    val loginUrl = remember { api.mediaUrl("/auth/login").orEmpty() }

    // Called after each page load and by the poll below; does nothing until the store user cookie
    // is there, or while a confirmation is running.
    fun confirmIfSignedIn() {
        if (confirming.value) return
        val cookie = StoreCookies.snapshotStoreCookieHeader() ?: return
        confirming.value = true
        scope.launch {
            runCatching { api.completeStoreLogin(cookie) }
                .onSuccess { currentOnAuthenticated.value() }
                .onFailure { e ->
                    // completeStoreLogin has already cleared the session; the refused cookie is
                    // dropped too, so the next attempt starts from a fresh sign-in page.
                    StoreCookies.clearAll()
                    error.value = e.message ?: "Не удалось войти"
                    showWeb.value = false
                    confirming.value = false
                }
        }
    }

    // The page may set the cookie without a navigation that ends in onPageFinished, so the jar is
    // also checked every half second while the page is shown.
    LaunchedEffect(showWeb.value) {
        while (showWeb.value) {
            confirmIfSignedIn()
            delay(500)
        }
    }

    // Back from the page returns to the sign-in screen; otherwise MainScreen's handler closes it.
    BackHandler(enabled = showWeb.value) { showWeb.value = false }

    Box(
        Modifier
            .fillMaxSize()
            .background(AuthUi.Bg),
    ) {
        if (showWeb.value) {
            Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars)) {
                Row(
                    Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = { showWeb.value = false }, content = BackIcon)
                    Spacer(Modifier.weight(1f))
                    if (confirming.value) {
                        CircularProgressIndicator(
                            modifier = Modifier.padding(end = 16.dp).size(20.dp),
                            color = AuthUi.Accent,
                            strokeWidth = 2.dp,
                        )
                    }
                }
                AndroidView(
                    modifier = Modifier.fillMaxSize(),
                    factory = { context ->
                        WebView(context).apply {
                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true
                            StoreCookies.enable { accept ->
                                CookieManager.getInstance().setAcceptThirdPartyCookies(this, accept)
                            }
                            webViewClient = object : WebViewClient() {
                                override fun onPageFinished(view: WebView?, url: String?) {
                                    confirmIfSignedIn()
                                }
                            }
                            loadUrl(loginUrl)
                        }
                    },
                    onRelease = { it.destroy() },
                )
            }
        } else {
            IconColorGlow(color = AuthUi.Accent, intensity = 0.35f)
            Column(
                Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.systemBars)
                    .padding(horizontal = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(Modifier.fillMaxWidth().height(56.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onClose, content = BackIcon)
                }
                Spacer(Modifier.weight(1f))
                MivoliaStoreBrand(height = 34.dp, darkTheme = true)
                Spacer(Modifier.height(16.dp))
                Text(
                    text = "Войдите, чтобы собирать свои приложения в библиотеке и оставлять отзывы",
                    color = AuthUi.Muted,
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.weight(1f))
                error.value?.let {
                    Text(
                        text = it,
                        color = Color(0xFFFF6B6B),
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(12.dp))
                }
                Button(
                    onClick = {
                        error.value = null
                        showWeb.value = true
                    },
                    enabled = !confirming.value,
                    modifier = Modifier.fillMaxWidth().height(54.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = AuthUi.Accent,
                        contentColor = Color.White,
                    ),
                    content = SignInButtonContent,
                )
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}
