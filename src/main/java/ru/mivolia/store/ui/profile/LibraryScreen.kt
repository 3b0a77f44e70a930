package ru.mivolia.store.ui.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.mivolia.store.data.ApiClient
import ru.mivolia.store.data.StoreLibraryEntry
import ru.mivolia.store.download.installedVersionMap
import ru.mivolia.store.ui.components.SkeletonSection
import ru.mivolia.store.ui.components.StoreIcon

/**
 * The account's library joined with what is installed on this device, in three sections:
 * updates, installed and not installed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LibraryScreen(
    api: ApiClient,
    authenticated: Boolean,
    onBack: () -> Unit,
    onOpenApp: (String) -> Unit,
    onSignIn: () -> Unit,
    onOpenUpdates: () -> Unit,
) {
    val context = LocalContext.current
    val colorScheme = MaterialTheme.colorScheme
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val items = remember { mutableStateOf<List<LibraryItem>>(emptyList()) }
    val reloadTick = remember { mutableIntStateOf(0) }

    // Restarts on sign-in and on "Повторить".
    LaunchedEffect(authenticated, reloadTick.intValue) {
        if (!authenticated) return@LaunchedEffect
        loading.value = true
        error.value = null
        runCatching {
            val library = api.storeAccount().library
            buildLibraryItems(library, installedVersionMap(context, library.map { it.packageName }))
        }
            .onSuccess { items.value = it }
            .onFailure { e -> error.value = e.message ?: "Не удалось загрузить библиотеку" }
        loading.value = false
    }

    Scaffold(
        containerColor = colorScheme.background,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        topBar = {
            TopAppBar(
                modifier = Modifier.windowInsetsPadding(WindowInsets.statusBars),
                title = LibraryScreenSingletons.titleText,
                navigationIcon = {
                    IconButton(onClick = onBack, content = LibraryScreenSingletons.backIcon)
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = colorScheme.background),
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            when {
                !authenticated -> LibraryMessage("Войдите, чтобы видеть приложения, которые вы устанавливали из витрины.") {
                    Button(onClick = onSignIn, content = LibraryScreenSingletons.signInButtonText)
                }
                loading.value -> SkeletonSection(modifier = Modifier.padding(16.dp))
                error.value != null -> LibraryMessage(error.value!!) {
                    OutlinedButton(
                        onClick = { reloadTick.intValue++ },
                        content = LibraryScreenSingletons.retryButtonText,
                    )
                }
                items.value.isEmpty() -> LibraryMessage("Здесь появятся приложения, которые вы установите из витрины.") {
                    Button(onClick = onBack, content = LibraryScreenSingletons.storefrontButtonText)
                }
                else -> {
                    val (updates, installed, notInstalled) = remember(items.value) { librarySections(items.value) }
                    LazyColumn(
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        if (updates.isNotEmpty()) {
                            librarySection("Доступны обновления")
                            // "Обновить" leads to the updates tab, and so does a tap on these rows,
                            // because both row callbacks of this family forward to the same onOpenApp.
                            // The content classes are called directly: as a function value they lack
                            // the erased invoke bridge.
                            val content = LibraryUpdatesContent(updates, api, { onOpenUpdates() }, context)
                            items(
                                count = updates.size,
                                key = LibraryUpdatesKey({ (it as LibraryItem).appId }, updates),
                                contentType = LibraryUpdatesContentType(LibraryUpdatesNullContentType, updates),
                            ) { index -> content(this, index) }
                        }
                        if (installed.isNotEmpty()) {
                            librarySection("Установлены")
                            val content = LibraryInstalledContent(installed, api, onOpenApp, context)
                            items(
                                count = installed.size,
                                key = LibraryInstalledKey({ (it as LibraryItem).appId }, installed),
                                contentType = LibraryInstalledContentType(LibraryInstalledNullContentType, installed),
                            ) { index -> content(this, index) }
                        }
                        if (notInstalled.isNotEmpty()) {
                            librarySection("Не установлены")
                            val content = LibraryNotInstalledContent(notInstalled, api, onOpenApp, context)
                            items(
                                count = notInstalled.size,
                                key = LibraryNotInstalledKey({ (it as LibraryItem).appId }, notInstalled),
                                contentType = LibraryNotInstalledContentType(LibraryNotInstalledNullContentType, notInstalled),
                            ) { index -> content(this, index) }
                        }
                        item { Spacer(Modifier.height(24.dp)) }
                    }
                }
            }
        }
    }
}

/**
 * Sorts the entries newest first and marks each as installed (and updatable) from the versions
 * found on the device.
 */
internal fun buildLibraryItems(
    entries: List<StoreLibraryEntry>,
    installed: Map<String, Long>,
): List<LibraryItem> = entries.sortedWith(LibraryUpdatedAtDescendingComparator()).map { entry ->
    val code = installed[entry.packageName]
    // The server's installed version name holds only while it matches the device's version code.
    val installedName = entry.installedVersionName?.takeIf { entry.installedVersionCode?.toLong() == code }
        ?: code?.toString()
    val latestName = entry.latestVersionName ?: entry.latestVersionCode?.toString()
    // The device's version decides; without a latest version code the server's flag is kept.
    val updateAvailable = code != null && (entry.latestVersionCode?.let { it > code } ?: entry.updateAvailable)
    LibraryItem(
        appId = entry.appId,
        packageName = entry.packageName,
        title = entry.title.ifBlank { entry.packageName },
        iconKey = entry.iconKey,
        iconUrl = entry.iconUrl,
        installed = code != null,
        updateAvailable = updateAvailable,
        versionLabel = when {
            updateAvailable -> "Обновление: $installedName → ${latestName ?: "новая версия"}"
            code != null -> "Установлена версия $installedName"
            else -> "Не установлено"
        },
        subtitle = entry.shortDesc,
    )
}

/**
 * Splits the items into updates, installed and not installed. Updates and installed apps go by
 * title; the apps not installed keep the newest-first order of [buildLibraryItems].
 */
internal fun librarySections(items: List<LibraryItem>) = Triple(
    items.filter { it.updateAvailable }.sortedWith(LibraryUpdatesTitleComparator()),
    items.filter { it.installed && !it.updateAvailable }.sortedWith(LibraryInstalledTitleComparator()),
    items.filter { !it.installed },
)

private fun LazyListScope.librarySection(title: String) {
    item(key = "section:$title") {
        Text(
            text = title,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}

/** A centred message with its action, for the signed-out, error and empty states of the profile lists. */
@Composable
internal fun LibraryMessage(text: String, action: @Composable () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(16.dp))
        action()
    }
}

/**
 * A library row: a tap opens the store page, "Открыть" launches the app (or, for an app that is
 * not installed, opens its page), "Обновить" is shown while an update is available.
 */
@Composable
internal fun LibraryAppRow(api: ApiClient, item: LibraryItem, onClick: () -> Unit, onLaunch: () -> Unit, onOpen: () -> Unit) {
    val colorScheme = MaterialTheme.colorScheme
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StoreIcon(api, item.iconKey, size = 52.dp, cornerRadius = 14.dp, url = item.iconUrl)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = item.title,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = item.versionLabel,
                style = MaterialTheme.typography.labelMedium,
                color = if (item.updateAvailable) colorScheme.primary else colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (item.subtitle.isNotBlank()) {
                Text(
                    text = item.subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        Column(
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            if (item.updateAvailable) {
                Button(
                    onClick = onOpen,
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
                    content = LibraryScreenSingletons.updateButtonText,
                )
            }
            FilledTonalButton(
                onClick = onLaunch,
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
                content = LibraryScreenSingletons.openButtonText,
            )
        }
    }
}
