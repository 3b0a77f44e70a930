package ru.mivolia.store.ui.store

import androidx.compose.runtime.Composable
import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import java.io.File
import kotlinx.coroutines.CoroutineScope
import ru.mivolia.store.data.ApiClient
import ru.mivolia.store.data.StoreUpdateInfo

// Placeholder until the screen lands.
@Composable
fun UpdatesScreen(api: ApiClient, onOpenApp: (String) -> Unit) {}

@Composable
internal fun UpdateCard(api: ApiClient, update: StoreUpdateInfo, isDownloading: Boolean, progress: Float, onOpen: () -> Unit, onUpdate: () -> Unit, modifier: Modifier = Modifier) {}

internal fun startUpdate(context: Context, scope: CoroutineScope, batchMode: MutableState<Boolean>, updateQueue: MutableState<List<StoreUpdateInfo>>, resumeBatchWith: MutableState<StoreUpdateInfo?>, downloadingId: MutableState<String?>, api: ApiClient, permissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>, progress: MutableFloatState, pendingUpdate: MutableState<StoreUpdateInfo?>, downloadedApk: MutableState<File?>, update: StoreUpdateInfo) {}
