/*
 * Shows the store's notifications loaded through ApiClient, with pull-to-refresh, a bulk mark-read
 * action in the top bar and per-entry mark-read followed by opening a linked app. All screen state
 * lives in remembered MutableState holders inside NotificationsScreen: the list, the unread count,
 * the loading and refreshing flags and the error text. reload fills them from a coroutine, and the
 * read-all button and openItem patch the same list and count after a successful server call, each
 * passing the new count to onUnreadChanged. The content area picks skeleton, error text, empty
 * text or the lazy list from those holders, in that order of priority. NotificationCard draws one
 * entry, using the kind string to pick its icon and label and its read flag to choose its styling.
 */
package ru.mivolia.store.ui.store

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.LocalOffer
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.mivolia.store.data.ApiClient
import ru.mivolia.store.data.StoreNotification
import ru.mivolia.store.ui.components.SkeletonSection

/**
 * Full-screen notifications list.
 * Mark-read on row tap, bulk "read all" in top bar, system back via BackHandler.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationsScreen(
    api: ApiClient,
    onBack: () -> Unit,
    onOpenApp: (String) -> Unit,
    onUnreadChanged: (Long) -> Unit = {},
) {
    val colorScheme = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    // Starts true so the first frame shows the skeleton before the initial reload has run.
    val loading = remember { mutableStateOf(true) }
    val refreshing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val items = remember { mutableStateOf<List<StoreNotification>>(emptyList()) }
    // Holds the server's unreadCount and controls whether the read-all button is shown.
    val unread = remember { mutableStateOf(0L) }

    // force separates a pull-to-refresh from the initial load and only decides which indicator is
    // shown.
    fun reload(force: Boolean = false) {
        scope.launch {
            // A forced reload only turns on the pull indicator. Otherwise the skeleton appears
            // only while the list is empty: with 0 items loading becomes true, with 5 items it
            // becomes false and the old rows stay visible.
            if (force) refreshing.value = true else loading.value = items.value.isEmpty()
            error.value = null
            // Anything thrown by the request lands in onFailure, and the previous list and count
            // are left as they were, so a failed refresh keeps the old entries on screen.
            runCatching { api.listNotifications(limit = 80) }
                .onSuccess { resp ->
                    items.value = resp.notifications
                    unread.value = resp.unreadCount
                    // Passes the same server count to the parent so an outside badge matches this
                    // screen.
                    onUnreadChanged(resp.unreadCount)
                }
                .onFailure { e ->
                    error.value = e.message ?: "Не удалось загрузить уведомления"
                }
            // Both flags are cleared after success and after failure, so neither the skeleton nor
            // the spinner is left running.
            loading.value = false
            refreshing.value = false
        }
    }

    // Always enabled, so system back calls onBack for as long as this screen is composed.
    BackHandler(enabled = true, onBack = onBack)

    // The Unit key runs the load once when the screen enters composition, not again on
    // recomposition.
    LaunchedEffect(Unit) { reload(false) }

    Scaffold(
        containerColor = colorScheme.background,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        topBar = {
            TopAppBar(
                modifier = Modifier.windowInsetsPadding(WindowInsets.statusBars),
                title = ComposableSingletonsNotificationsScreen.titleText,
                navigationIcon = {
                    IconButton(onClick = onBack, content = ComposableSingletonsNotificationsScreen.backIcon)
                },
                actions = {
                    if (unread.value > 0) {
                        // Shown only while the count is above zero and gone once the server
                        // reports 0. On failure nothing changes and no error is shown.
                        TextButton(
                            onClick = {
                                scope.launch {
                                    runCatching { api.markNotificationsRead(all = true) }
                                        .onSuccess { r ->
                                            unread.value = r.unreadCount
                                            onUnreadChanged(r.unreadCount)
                                            // Marks every local entry read in place instead of
                                            // fetching the list again.
                                            items.value = items.value.map { it.copy(read = true) }
                                        }
                                }
                            },
                            content = ComposableSingletonsNotificationsScreen.readAllButtonText,
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = colorScheme.background),
            )
        },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = refreshing.value,
            onRefresh = { reload(true) },
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
            // Order matters: an error message replaces the content only when there is nothing to
            // show, so a failed refresh over a filled list still shows the list.
            when {
                loading.value -> SkeletonSection(modifier = Modifier.padding(16.dp))
                error.value != null && items.value.isEmpty() -> Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) { Text(error.value!!, color = colorScheme.onSurfaceVariant) }
                items.value.isEmpty() -> Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) { Text("Пока нет уведомлений", color = colorScheme.onSurfaceVariant) }
                else -> LazyColumn(
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Reads the list once so the count, key and content lambdas all index the same
                    // snapshot.
                    val list = items.value
                    val itemContent = NotificationsScreenItemContent(list, scope, api, onUnreadChanged, onOpenApp, unread, items)
                    // Rows are keyed by notification id rather than position, so each row keeps
                    // its identity when entries change.
                    items(
                        count = list.size,
                        key = NotificationsScreenKeyAt({ it.id }, list),
                        contentType = NotificationsScreenContentTypeAt(NotificationsScreenDefaultContentType, list),
                    ) { index -> itemContent(this, index) }
                    // Adds one extra item after the last notification.
                    item(content = ComposableSingletonsNotificationsScreen.spacerItem)
                }
            }
        }
    }
}

/**
 * One notification row: a round kind icon, the title with an unread dot, an optional body and the
 * kind label at the bottom. Tapping anywhere on the row calls onClick.
 */
@Composable
internal fun NotificationCard(
    n: StoreNotification,
    onClick: () -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    // Clipping comes before background and clickable, so both the fill and the press feedback
    // follow the rounded corners. Read entries use the surface color at 55% alpha.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(if (n.read) colorScheme.surfaceVariant.copy(alpha = 0.55f) else colorScheme.surfaceVariant)
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(colorScheme.primary.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) {
            // No content description, because the kind label text below already names the type.
            Icon(
                imageVector = iconForKind(n.kind),
                contentDescription = null,
                tint = colorScheme.primary,
                modifier = Modifier.size(22.dp),
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank title falls back to the kind label. For example, a "promo" entry with an
                // empty title shows "Промо" both here and in the bottom label.
                Text(
                    text = n.title.ifBlank { kindLabel(n.kind) },
                    fontWeight = if (n.read) FontWeight.Medium else FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // Unread entries get a small primary-colored dot and a heavier title weight.
                if (!n.read) {
                    Spacer(Modifier.width(8.dp))
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(colorScheme.primary),
                    )
                }
            }
            // The body and its spacer are both skipped when the body is blank, so no gap is left.
            if (n.body.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = n.body,
                    color = colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    lineHeight = 20.sp,
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(6.dp))
            Text(
                text = kindLabel(n.kind),
                color = colorScheme.onSurfaceVariant.copy(alpha = 0.8f),
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/**
 * Any kind not listed, including "announcement", gets the Campaign icon.
 */
private fun iconForKind(kind: String): ImageVector = when (kind) {
    "system" -> Icons.Outlined.Info
    "update" -> Icons.Outlined.SystemUpdate
    "promo" -> Icons.Outlined.LocalOffer
    else -> Icons.Outlined.Campaign
}

/**
 * Unlike iconForKind, this also names "announcement". Unknown kinds get a generic label.
 */
private fun kindLabel(kind: String) = when (kind) {
    "system" -> "Системное"
    "update" -> "Обновление"
    "promo" -> "Промо"
    "announcement" -> "Новости"
    else -> "Уведомление"
}

/**
 * Handles a tap on an entry. It marks the entry read on the server if needed, then opens its
 * linked app, all inside one coroutine on the given scope.
 */
internal fun openItem(
    scope: CoroutineScope,
    onOpenApp: (String) -> Unit,
    api: ApiClient,
    onUnreadChanged: (Long) -> Unit,
    unread: MutableState<Long>,
    items: MutableState<List<StoreNotification>>,
    n: StoreNotification,
) {
    scope.launch {
        // Entries already read skip the network call and go straight to opening the link.
        if (!n.read) {
            // A failed call is dropped silently, and the local state keeps the entry unread.
            runCatching { api.markNotificationsRead(id = n.id) }
                .onSuccess { r ->
                    unread.value = r.unreadCount
                    onUnreadChanged(r.unreadCount)
                    // Only the entry with the matching id is flipped, and the server's count
                    // replaces the local one.
                    items.value = items.value.map { if (it.id == n.id) it.copy(read = true) else it }
                }
        }
        // Runs after the mark-read call finishes, whatever its outcome. Entries with no linked app
        // are only marked read.
        n.linkedAppId?.let { onOpenApp(it) }
    }
}
