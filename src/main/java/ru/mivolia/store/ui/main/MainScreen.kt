package ru.mivolia.store.ui.main

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import ru.mivolia.store.data.ApiClient
import ru.mivolia.store.data.Session
import ru.mivolia.store.data.WelcomePrefs
import ru.mivolia.store.ui.auth.AuthScreen
import ru.mivolia.store.ui.profile.AboutScreen
import ru.mivolia.store.ui.profile.LibraryScreen
import ru.mivolia.store.ui.profile.MyReviewsScreen
import ru.mivolia.store.ui.profile.ProfileScreen
import ru.mivolia.store.ui.store.AppDetailScreen
import ru.mivolia.store.ui.store.CatalogScreen
import ru.mivolia.store.ui.store.NotificationsScreen
import ru.mivolia.store.ui.store.SearchScreen
import ru.mivolia.store.ui.store.UpdatesScreen
import ru.mivolia.store.ui.welcome.WelcomeScreen

@Composable
fun MainScreen(
    api: ApiClient,
    session: Session?,
    logout: suspend () -> Unit,
    openNotificationsRequest: Int = 0,
    openAppIdFromPush: String? = null,
    onPushNavigationConsumed: () -> Unit = {},
) {
    val context = LocalContext.current
    val prefs = remember { WelcomePrefs(context) }
    var showWelcome by remember { mutableStateOf(!prefs.isWelcomeSeen()) }
    var selectedTab by remember { mutableIntStateOf(0) }
    var detailAppId by remember { mutableStateOf<String?>(null) }
    var showAuth by remember { mutableStateOf(false) }
    var showSearch by remember { mutableStateOf(false) }
    var showLibrary by remember { mutableStateOf(false) }
    var showMyReviews by remember { mutableStateOf(false) }
    var showAbout by remember { mutableStateOf(false) }
    var showNotifications by remember { mutableStateOf(false) }
    var aboutSection by remember { mutableIntStateOf(0) }
    var unreadNotifications by remember { mutableLongStateOf(0L) }

    // Refresh the unread notification count every 8 minutes.
    LaunchedEffect(Unit) {
        while (isActive) {
            runCatching { api.unreadNotificationsCount() }
                .onSuccess { unreadNotifications = it }
            delay(8 * 60 * 1000L)
        }
    }

    LaunchedEffect(openNotificationsRequest) {
        if (openNotificationsRequest > 0) {
            showWelcome = false
            showNotifications = true
        }
    }

    LaunchedEffect(openAppIdFromPush) {
        if (openAppIdFromPush != null) {
            showWelcome = false
            showNotifications = false
            detailAppId = openAppIdFromPush
            onPushNavigationConsumed()
        }
    }

    // Only the topmost open screen handles back; on the welcome screen back is left to the system.
    when {
        showWelcome -> {}
        showAuth -> BackHandler { showAuth = false }
        detailAppId != null -> BackHandler { detailAppId = null }
        showNotifications -> BackHandler { showNotifications = false }
        showAbout -> BackHandler { showAbout = false }
        showMyReviews -> BackHandler { showMyReviews = false }
        showLibrary -> BackHandler { showLibrary = false }
        showSearch -> BackHandler { showSearch = false }
        selectedTab != 0 -> BackHandler { selectedTab = 0 }
    }

    when {
        showWelcome -> WelcomeScreen(api) {
            prefs.markWelcomeSeen()
            showWelcome = false
        }
        showAuth -> AuthScreen(
            api = api,
            onClose = { showAuth = false },
            onAuthenticated = { showAuth = false },
        )
        detailAppId != null -> AppDetailScreen(
            api = api,
            appId = detailAppId!!,
            onBack = { detailAppId = null },
            onOpenApp = { detailAppId = it },
            onOpenAuth = { showAuth = true },
        )
        showNotifications -> NotificationsScreen(
            api = api,
            onBack = { showNotifications = false },
            onOpenApp = { appId ->
                showNotifications = false
                detailAppId = appId
            },
            onUnreadChanged = { unreadNotifications = it },
        )
        showAbout -> AboutScreen(
            initialSection = aboutSection,
            onBack = { showAbout = false },
        )
        showMyReviews -> MyReviewsScreen(
            api = api,
            authenticated = session != null,
            onBack = { showMyReviews = false },
            onOpenApp = { id ->
                showMyReviews = false
                detailAppId = id
            },
            onSignIn = { showMyReviews = false; showAuth = true },
        )
        showLibrary -> LibraryScreen(
            api = api,
            authenticated = session != null,
            onBack = { showLibrary = false },
            onOpenApp = { id ->
                showLibrary = false
                detailAppId = id
            },
            onSignIn = { showLibrary = false; showAuth = true },
            onOpenUpdates = { showLibrary = false; selectedTab = 1 },
        )
        showSearch -> SearchScreen(
            api = api,
            onBack = { showSearch = false },
            onOpenApp = { id ->
                showSearch = false
                detailAppId = id
            },
        )
        else -> {
            val outlineVariant = MaterialTheme.colorScheme.outlineVariant
            val surfaceContainer = MaterialTheme.colorScheme.surfaceContainer
            Scaffold(
                bottomBar = {
                    Column(Modifier.fillMaxWidth().background(surfaceContainer)) {
                        HorizontalDivider(
                            thickness = 0.5.dp,
                            color = outlineVariant,
                        )
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(64.dp)
                                .padding(horizontal = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            SideTab(
                                "Витрина",
                                Icons.Rounded.Storefront,
                                Icons.Outlined.Storefront,
                                selectedTab == 0,
                                onClick = { selectedTab = 0 },
                                modifier = Modifier.weight(1f),
                            )
                            SideTab(
                                "Обновления",
                                Icons.Rounded.SystemUpdate,
                                Icons.Outlined.SystemUpdate,
                                selectedTab == 1,
                                onClick = { selectedTab = 1 },
                                modifier = Modifier.weight(1f),
                            )
                            SideTab(
                                "Профиль",
                                Icons.Rounded.Person,
                                Icons.Outlined.Person,
                                selectedTab == 2,
                                onClick = { selectedTab = 2 },
                                modifier = Modifier.weight(1f),
                            )
                        }
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .windowInsetsBottomHeight(WindowInsets.navigationBars)
                                .background(surfaceContainer),
                        )
                    }
                },
                containerColor = MaterialTheme.colorScheme.background,
                contentWindowInsets = WindowInsets(0, 0, 0, 0),
            ) { padding ->
                Box(
                    Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .windowInsetsPadding(WindowInsets.statusBars),
                ) {
                    when (selectedTab) {
                        0 -> CatalogScreen(
                            api,
                            onOpenApp = { detailAppId = it },
                            onOpenSearch = { showSearch = true },
                            onOpenNotifications = { showNotifications = true },
                            unreadCount = unreadNotifications,
                        )
                        1 -> UpdatesScreen(api, { detailAppId = it })
                        else -> ProfileScreen(
                            api = api,
                            session = session,
                            onAuth = { showAuth = true },
                            onLogout = logout,
                            onOpenApp = { detailAppId = it },
                            onOpenLibrary = { showLibrary = true },
                            onOpenUpdates = { selectedTab = 1 },
                            onOpenMyReviews = { showMyReviews = true },
                            onOpenAbout = { section ->
                                aboutSection = section
                                showAbout = true
                            },
                            onOpenWelcome = { showWelcome = true },
                            onOpenNotifications = { showNotifications = true },
                            unreadNotificationsCount = unreadNotifications,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun SideTab(
    label: String,
    selectedIcon: ImageVector,
    unselectedIcon: ImageVector,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val primary = MaterialTheme.colorScheme.primary
    val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant
    val interactionSource = remember { MutableInteractionSource() }
    Column(
        modifier = modifier
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            )
            .padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = if (selected) selectedIcon else unselectedIcon,
            contentDescription = label,
            modifier = Modifier.size(24.dp),
            tint = if (selected) primary else onSurfaceVariant,
        )
        Spacer(Modifier.height(2.dp))
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium,
            color = if (selected) primary else onSurfaceVariant,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
        )
    }
}
