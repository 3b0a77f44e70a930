/*
 * Lists the store's apps installed here that have a newer release and updates them one at a time.
 * reload takes the package names of the first 120 catalog apps; availableUpdates keeps those
 * installed and asks the API which have an update, and updateListItems renders a card per result.
 * startUpdate downloads one APK into shared progress state and hands it to the installer. In batch
 * mode it moves the next queued update into resumeBatchWith, which an effect consumes to call
 * start again. Without the install permission, the update is parked in pendingUpdate until the
 * settings screen returns.
 */
package ru.mivolia.store.ui.store

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.mivolia.store.data.ApiClient
import ru.mivolia.store.data.StoreUpdateInfo
import ru.mivolia.store.data.formatBytes
import ru.mivolia.store.download.ApkInstaller
import ru.mivolia.store.download.installedVersionMap
import ru.mivolia.store.ui.components.StoreIcon
import ru.mivolia.store.util.throttledMainProgress

/**
 * Updates tab: the store's apps installed on this device that have a newer release.
 * One card per update, "Обновить все" runs them one after another.
 */
@Composable
fun UpdatesScreen(api: ApiClient, onOpenApp: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val scheme = MaterialTheme.colorScheme
    val updates = remember { mutableStateOf<List<StoreUpdateInfo>>(emptyList()) }
    // Starts true so the spinner, not the "all updated" block, shows before the first reload has
    // run.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }

    // One download and one batch run at a time, shared by every card (see updateListItems).
    val downloadingId = remember { mutableStateOf<String?>(null) }
    // One progress value for whichever card downloadingId marks; each start resets it to 0.
    val progress = remember { mutableFloatStateOf(0f) }
    // While true, the "Обновить все" button stays disabled.
    val batchMode = remember { mutableStateOf(false) }
    val updateQueue = remember { mutableStateOf<List<StoreUpdateInfo>>(emptyList()) }
    // A one-shot handoff: set by startUpdate or by the permission result, then read and cleared by
    // the effect below, which calls start.
    val resumeBatchWith = remember { mutableStateOf<StoreUpdateInfo?>(null) }
    // The update waiting for the install permission, read once when the settings screen returns.
    val pendingUpdate = remember { mutableStateOf<StoreUpdateInfo?>(null) }
    // Set to the last downloaded file by startUpdate and passed on to updateListItems.
    val downloadedApk = remember { mutableStateOf<File?>(null) }

    // The settings screen returns no answer of its own, so the permission is read again. A grant
    // resumes the update that asked for it; a refusal drops it and stops the batch.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        val pending = pendingUpdate.value
        pendingUpdate.value = null
        if (pending != null && ApkInstaller.canInstall(context)) {
            // Going through resumeBatchWith instead of calling start here reuses the effect's
            // path. The queue is left as it was, so a granted batch carries on.
            resumeBatchWith.value = pending
        } else {
            batchMode.value = false
            updateQueue.value = emptyList()
        }
    }

    // Binds all the shared state, so callers only name the update.
    fun start(update: StoreUpdateInfo) = startUpdate(
        context,
        scope,
        batchMode,
        updateQueue,
        resumeBatchWith,
        downloadingId,
        api,
        permissionLauncher,
        progress,
        pendingUpdate,
        downloadedApk,
        update,
    )

    // The next update of a batch, or the one resumed after the permission grant.
    LaunchedEffect(resumeBatchWith.value) {
        val next = resumeBatchWith.value ?: return@LaunchedEffect
        // Clearing the key lets the same update be set again later and still relaunch the effect,
        // since setting a state to an equal value does not change it. The relaunch with null
        // returns at once.
        resumeBatchWith.value = null
        start(next)
    }

    fun reload() {
        scope.launch {
            // The spinner covers the whole check and the error is cleared first, so a retry from
            // the error block shows the spinner again.
            loading.value = true
            error.value = null
            // A failure of either the catalog call or the update check ends in the same error
            // message.
            runCatching {
                // The store's package names come from the catalog's first page (the storefront's
                // cached one when fresh); only those installed here are sent with their versions.
                availableUpdates(api, context, api.listApps(limit = 120).map { it.packageName })
            }
                .onSuccess { updates.value = it }
                .onFailure { e ->
                    error.value = e.message ?: "Не удалось проверить обновления"
                }
            // Runs after success and failure alike, because runCatching keeps the exception from
            // leaving the coroutine.
            loading.value = false
        }
    }

    // The Unit key runs this once when the tab enters composition.
    LaunchedEffect(Unit) { reload() }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(scheme.background),
        contentPadding = PaddingValues(bottom = 28.dp),
    ) {
        item {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "Обновления",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                if (updates.value.isNotEmpty() && !loading.value) {
                    // The queue holds what is left after the first entry; startUpdate takes the
                    // next one each time an update is handed to the installer.
                    Button(
                        onClick = {
                            val list = updates.value
                            if (downloadingId.value == null) {
                                // The tap is ignored while a single card's download runs, as
                                // startUpdate would refuse it anyway.
                                batchMode.value = true
                                // With updates [A, B, C], the queue becomes [B, C] and A starts.
                                // After A is handed over, B is taken off the queue and C is left.
                                updateQueue.value = list.drop(1)
                                start(list.first())
                            }
                        },
                        enabled = !batchMode.value && downloadingId.value == null,
                        content = ComposableSingletonsUpdatesScreen.updateAllButtonText,
                    )
                }
            }
        }
        when {
            // Loading wins over a stale error, and an error wins over an empty list.
            loading.value -> item {
                CircularProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(48.dp)
                        .wrapContentWidth(),
                )
            }
            error.value != null -> item {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(text = error.value ?: "", style = MaterialTheme.typography.bodyLarge)
                    Spacer(Modifier.height(12.dp))
                    TextButton(
                        onClick = { reload() },
                        content = ComposableSingletonsUpdatesScreen.retryButtonText,
                    )
                }
            }
            updates.value.isEmpty() -> item { EmptyBlock("Все приложения обновлены") }
            else -> updateListItems(
                updates = updates.value,
                onOpenApp = onOpenApp,
                context = context,
                scope = scope,
                api = api,
                permissionLauncher = permissionLauncher,
                downloadingId = downloadingId,
                progress = progress,
                batchMode = batchMode,
                updateQueue = updateQueue,
                resumeBatchWith = resumeBatchWith,
                pendingUpdate = pendingUpdate,
                downloadedApk = downloadedApk,
            )
        }
    }
}

/** The updates the store has for those of [packageNames] installed on this device. */
internal suspend fun availableUpdates(
    api: ApiClient,
    context: Context,
    packageNames: List<String>,
): List<StoreUpdateInfo> {
    // When none of the names is installed, the result is empty and the API is not called.
    val installed = installedVersionMap(context, packageNames)
    if (installed.isEmpty()) return emptyList()
    // Each installed version code is passed to checkUpdates through toInt, and only entries
    // flagged updateAvailable are returned.
    return api.checkUpdates(installed.map { (pkg, code) -> pkg to code.toInt() })
        .updates
        .filter { it.updateAvailable }
}

/**
 * Draws one update: icon, title (the package name when the title is blank), installed and latest
 * versions with the APK size, up to four lines of changelog, and the update button. The button
 * gives way to a progress bar while this card downloads. Tapping the card runs onOpen; the button
 * runs onUpdate.
 */
@Composable
internal fun UpdateCard(
    api: ApiClient,
    update: StoreUpdateInfo,
    isDownloading: Boolean,
    progress: Float,
    onOpen: () -> Unit,
    onUpdate: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    val context = LocalContext.current
    // The check response carries only the installed code; the name is read from the device.
    val installedName = remember(update.packageName) {
        // getPackageInfo throws when the package is not found, and versionName can be null; both
        // cases fall back to the installed version code. The lookup is remembered per package
        // name.
        runCatching { context.packageManager.getPackageInfo(update.packageName, 0).versionName }
            .getOrNull()
    } ?: update.installedVersionCode.toString()
    // The same fallback for the release: its code when it has no name.
    val latestName = update.latestVersionName ?: update.latestVersionCode.toString()
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(scheme.surfaceVariant)
            .clickable(onClick = onOpen)
            .padding(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        StoreIcon(api, update.iconKey, size = 52.dp, cornerRadius = 14.dp, url = update.iconUrl)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = update.title.ifBlank { update.packageName },
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            // For example, installed "1.2" and latest "1.3" reads "1.2 → 1.3 · " followed by the
            // formatted size.
            Text(
                text = "$installedName → $latestName · ${formatBytes(update.apkSize)}",
                style = MaterialTheme.typography.bodySmall,
                color = scheme.onSurfaceVariant,
            )
            if (!update.changelog.isNullOrBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(
                    text = update.changelog,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(10.dp))
            if (isDownloading) {
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.fillMaxWidth(),
                )
            } else {
                Button(onClick = onUpdate) {
                    Text("Обновить", fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

/**
 * Downloads one update and hands it to the installer. Without the install permission the update
 * waits in [pendingUpdate] while the settings screen is open. In batch mode the next entry of
 * [updateQueue] follows through [resumeBatchWith], so the apps go one after another.
 */
internal fun startUpdate(
    context: Context,
    scope: CoroutineScope,
    batchMode: MutableState<Boolean>,
    updateQueue: MutableState<List<StoreUpdateInfo>>,
    resumeBatchWith: MutableState<StoreUpdateInfo?>,
    downloadingId: MutableState<String?>,
    api: ApiClient,
    permissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    progress: MutableFloatState,
    pendingUpdate: MutableState<StoreUpdateInfo?>,
    downloadedApk: MutableState<File?>,
    update: StoreUpdateInfo,
) {
    // The progress state is shared, so a second download waits until the first one ends.
    if (downloadingId.value != null) return
    // The check comes before the coroutine, so a missing permission neither marks a download nor
    // touches the batch; the launcher's result decides what happens next.
    if (!ApkInstaller.canInstall(context)) {
        pendingUpdate.value = update
        permissionLauncher.launch(ApkInstaller.installPermissionIntent(context))
        return
    }
    scope.launch {
        // Marks the card that shows progress; the finally block clears it whatever the outcome.
        downloadingId.value = update.appId
        progress.floatValue = 0f
        try {
            // The APK goes to the path ApkInstaller.apkFile gives for this package, and progress
            // reports pass through throttledMainProgress into the shared progress value.
            val file = downloadUpdateFile(
                update.downloadUrl,
                api,
                ApkInstaller.apkFile(context, update.packageName),
                throttledMainProgress { progress.floatValue = it },
                update.apkKey,
            )
            downloadedApk.value = file
            // Tracking runs before install, so an exception from it lands in the catch like a
            // download error, and the install is skipped.
            trackUpdateEvent(api, update)
            ApkInstaller.install(context, file)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops. finally still clears downloadingId,
            // but the batch step below does not run.
            throw e
        } catch (e: Exception) {
            Toast.makeText(
                context,
                "Не удалось обновить ${update.title}: ${e.message ?: "ошибка загрузки"}",
                Toast.LENGTH_SHORT,
            ).show()
        } finally {
            // Cleared before the batch step, so the next start, run by the effect, passes the
            // guard at the top.
            downloadingId.value = null
        }
        // A failed entry does not stop the batch; it ends when the queue is empty.
        if (batchMode.value) {
            // With the queue at [C] after B, C is taken and the queue becomes empty. Once C
            // finishes, firstOrNull is null and batchMode turns off.
            val next = updateQueue.value.firstOrNull()
            if (next == null) {
                batchMode.value = false
            } else {
                updateQueue.value = updateQueue.value.drop(1)
                resumeBatchWith.value = next
            }
        }
    }
}
