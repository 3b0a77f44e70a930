/*
 * Adds one UpdateCard per available update to a lazy list and routes each card's update action
 * into startUpdate. The caller's state holders for the download id, progress, batch queue, pending
 * update and downloaded APK go to startUpdate unchanged, so the cards and the update flow read and
 * write the same values. Only the card whose appId equals downloadingId shows as downloading with
 * live progress.
 */
package ru.mivolia.store.ui.store

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import ru.mivolia.store.data.ApiClient
import ru.mivolia.store.data.StoreUpdateInfo

/**
 * Every MutableState here belongs to the caller. Reading downloadingId and progress inside the
 * item content makes cards recompose when startUpdate changes them.
 */
internal fun LazyListScope.updateListItems(
    updates: List<StoreUpdateInfo>,
    onOpenApp: (String) -> Unit,
    context: Context,
    scope: CoroutineScope,
    api: ApiClient,
    permissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    downloadingId: MutableState<String?>,
    progress: MutableFloatState,
    batchMode: MutableState<Boolean>,
    updateQueue: MutableState<List<StoreUpdateInfo>>,
    resumeBatchWith: MutableState<StoreUpdateInfo?>,
    pendingUpdate: MutableState<StoreUpdateInfo?>,
    downloadedApk: MutableState<File?>,
) {
    items(updates) { update ->
        UpdateCard(
            api = api,
            update = update,
            isDownloading = downloadingId.value == update.appId,
            progress = if (downloadingId.value == update.appId) progress.floatValue else 0f,
            onOpen = { onOpenApp(update.appId) },
            onUpdate = {
                startUpdate(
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
            },
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
        )
    }
}
