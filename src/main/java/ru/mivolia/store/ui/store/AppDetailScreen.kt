/*
 * Shows one store app's page and drives its install and rating flows. A keyed reload fetches the
 * detail first, then stats and reviews in parallel, into remembered state holders that the local
 * functions below share. The composition derives the release to offer and reads the installed
 * version code on each resume. A tap on install goes through startInstall, possibly a round trip
 * to the install-permission settings, then downloadAndInstall, whose installState is drawn by
 * InstallBlock. Rating runs from RateDialog through submitAppRating, which is handed the state
 * holders it updates, while the private composables at the end render each section.
 */
package ru.mivolia.store.ui.store

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.LifecycleResumeEffect
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.mivolia.store.data.ApiClient
import ru.mivolia.store.data.StoreApp
import ru.mivolia.store.data.StoreAppDetailResponse
import ru.mivolia.store.data.StoreAsset
import ru.mivolia.store.data.StoreRelease
import ru.mivolia.store.data.StoreReview
import ru.mivolia.store.data.StoreReviewsResponse
import ru.mivolia.store.data.contentRatingLabel
import ru.mivolia.store.data.formatBytes
import ru.mivolia.store.data.formatCount
import ru.mivolia.store.data.formatRating
import ru.mivolia.store.data.formatRatingCount
import ru.mivolia.store.data.hasRating
import ru.mivolia.store.data.mivoliaDownloadCount
import ru.mivolia.store.data.mivoliaRatingAverage
import ru.mivolia.store.data.mivoliaRatingCount
import ru.mivolia.store.download.ApkInstaller
import ru.mivolia.store.ui.components.IconColorGlow
import ru.mivolia.store.ui.components.StoreIcon
import ru.mivolia.store.ui.components.StoreRemoteImage
import ru.mivolia.store.ui.components.rememberIconAccent
import ru.mivolia.store.util.throttledMainProgress

/**
 * Full-screen page of one app: header, install button, screenshots, description, release notes
 * and reviews. System back goes to [onBack]; signing in to rate goes to [onOpenAuth].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppDetailScreen(
    api: ApiClient,
    appId: String,
    onBack: () -> Unit,
    onOpenApp: (String) -> Unit,
    onOpenAuth: () -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on appId, so opening another app from this screen starts from a clean state.
    val detail = remember(appId) { mutableStateOf<StoreAppDetailResponse?>(null) }
    val reviews = remember(appId) { mutableStateOf<StoreReviewsResponse?>(null) }
    val loading = remember(appId) { mutableStateOf(true) }
    val error = remember(appId) { mutableStateOf<String?>(null) }
    // Set only by the resume effect below; null is also what it holds for a blank package name,
    // and InstallBlock reads null as not installed.
    val installedVersion = remember(appId) { mutableStateOf<Long?>(null) }
    val installState = remember(appId) { mutableStateOf<InstallUiState>(InstallUiState.Idle) }
    // The file from the last successful download, kept so the "Установить" button can hand it to
    // the installer again without downloading.
    val downloadedApk = remember(appId) { mutableStateOf<File?>(null) }
    // Raised only by startInstall before opening the permission settings; the launcher callback
    // checks it, so a return from settings installs only when that request came from here.
    val pendingInstall = remember(appId) { mutableStateOf(false) }
    // Captured when a download starts, before installedVersion can change, and passed to
    // trackInstallStart as the holder itself.
    val pendingInstallIsUpdate = remember(appId) { mutableStateOf(false) }
    // Null hides the screenshot viewer; an index opens it at that position in screenshots.
    val viewerIndex = remember(appId) { mutableStateOf<Int?>(null) }
    val showRateDialog = remember(appId) { mutableStateOf(false) }
    // Zero means no star chosen yet, which keeps RateDialog's send button disabled.
    val rateScore = remember(appId) { mutableIntStateOf(0) }
    val rateBody = remember(appId) { mutableStateOf("") }
    // Handed to submitAppRating; while true the rate dialog can be neither sent again nor
    // dismissed.
    val rateSubmitting = remember(appId) { mutableStateOf(false) }

    // The detail fetch runs first and gates the rest. Stats and reviews are child coroutines
    // started only once some detail is present, so they run in parallel and neither waits for the
    // other.
    fun reload() {
        scope.launch {
            // The spinner is shown only while nothing is loaded yet.
            loading.value = detail.value == null
            error.value = null
            // A failure keeps the previous detail, so a failed refresh of a loaded page still
            // shows that page; the error text appears only in the d == null branch below.
            runCatching { api.appDetail(appId) }
                .onSuccess { d -> detail.value = d }
                .onFailure { e -> error.value = e.message ?: "Не удалось загрузить приложение" }
            loading.value = false
            // A detail from an earlier load passes this check too, so stats and reviews are
            // refetched even when this fetch failed.
            if (detail.value == null) return@launch
            // Stats and reviews are extras: a failure leaves the page as it is.
            launch {
                runCatching { api.appStats(appId) }
                    .onSuccess { s -> detail.value = detail.value?.copy(stats = s) }
            }
            launch {
                runCatching { api.listReviews(appId, sort = "new", limit = 20) }
                    .onSuccess { r -> reviews.value = r }
            }
        }
    }

    // Enabled unconditionally, so system back on this screen always calls onBack, with no check of
    // dialogs or downloads.
    BackHandler(enabled = true, onBack = onBack)

    // Runs on first composition and again whenever appId changes, together with the appId-keyed
    // state above.
    LaunchedEffect(appId) { reload() }

    val app = detail.value?.app
    // Empty until the detail loads; the resume effect below treats a blank name as not installed.
    val packageName = app?.packageName.orEmpty()
    // The newest release, or one made from the app's own version and link when none is listed.
    val release = detail.value?.let { d ->
        d.releases.maxByOrNull { it.versionCode } ?: StoreRelease(
            versionCode = d.app.resolvedVersionCode ?: 0,
            versionName = d.app.resolvedVersionName,
            downloadUrl = d.app.downloadUrl,
        )
    }

    // Read again on every resume, so an install or removal made outside is picked up.
    LifecycleResumeEffect(packageName) {
        // Launched in the screen scope and cancelled on pause, so a lookup started before the app
        // left the foreground cannot write a stale value afterwards. Keyed on packageName, the
        // effect also restarts when the name goes from empty to real after the first load.
        val job = scope.launch {
            installedVersion.value =
                if (packageName.isBlank()) null else loadInstalledVersionCode(context, packageName)
        }
        onPauseOrDispose { job.cancel() }
    }

    // Called only once detail and release are known. The download URL is the release's own, else
    // the app's, and the target file is named from package and version code, for example
    // "com.example.app-42".
    fun downloadAndInstall(target: StoreApp, targetRelease: StoreRelease) {
        // Read before the download starts, so the flag says whether an older version was present
        // when the user asked.
        pendingInstallIsUpdate.value = installedVersion.value != null
        // Set before the coroutine starts so the button turns into a progress bar on the same
        // frame as the tap.
        installState.value = InstallUiState.Downloading(0f)
        scope.launch {
            runCatching {
                // Any exception from the download, from resolving the file or from the installer
                // hand-off ends in the Failed state below.
                val file = resolveApkFile(
                    targetRelease.downloadUrl ?: target.downloadUrl,
                    api,
                    ApkInstaller.apkFile(context, "${target.packageName}-${targetRelease.versionCode}"),
                    // A progress post that arrives after the download ended is dropped.
                    throttledMainProgress { p ->
                        if (installState.value is InstallUiState.Downloading) {
                            // Progress arrives through throttledMainProgress, so state is written
                            // on the main thread and not for every chunk.
                            installState.value = InstallUiState.Downloading(p)
                        }
                    },
                    targetRelease.apkKey,
                )
                // Stored before Ready is set, so the "Установить" branch never finds an empty file
                // holder.
                downloadedApk.value = file
                installState.value = InstallUiState.Ready
                // Success below means the file was handed to the installer without throwing, not
                // that the package was installed; the resume effect picks up the new version
                // later.
                ApkInstaller.install(context, file)
            }
                .onSuccess { trackInstallStart(api, target, targetRelease, pendingInstallIsUpdate) }
                .onFailure { e ->
                    installState.value = InstallUiState.Failed(e.message ?: "Не удалось скачать")
                }
        }
    }

    // The settings screen returns no result, so the permission itself is read again.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        // Every condition must hold: a request came from startInstall, the detail and a release
        // exist, and the permission is now granted.
        val d = detail.value
        if (pendingInstall.value && d != null && release != null && ApkInstaller.canInstall(context)) {
            downloadAndInstall(d.app, release)
        }
        // Cleared whether or not the install started, so a later return from settings never starts
        // an install on its own.
        pendingInstall.value = false
    }

    // Does nothing until the detail and a release are loaded; without the install permission it
    // only opens settings and leaves the rest to the launcher callback.
    fun startInstall() {
        val d = detail.value ?: return
        val r = release ?: return
        if (!ApkInstaller.canInstall(context)) {
            pendingInstall.value = true
            permissionLauncher.launch(ApkInstaller.installPermissionIntent(context))
            return
        }
        downloadAndInstall(d.app, r)
    }

    // Launches by the detail's package name; a failed launch only shows a toast.
    fun openInstalled() {
        if (!ApkInstaller.openApp(context, packageName)) {
            Toast.makeText(context, "Не удалось открыть", Toast.LENGTH_SHORT).show()
        }
    }

    // The version code sent is the installed one when the app is installed, otherwise the offered
    // release's, for example installed 37 gives 37, none installed with release 40 gives 40.
    fun submitRating() {
        // On the main thread, where the result toasts can be shown.
        scope.launch(Dispatchers.Main) {
            submitAppRating(
                rateSubmitting,
                installedVersion.value != null,
                api,
                app,
                appId,
                packageName,
                installedVersion.value?.toInt() ?: release?.versionCode,
                release,
                reviews,
                rateScore,
                rateBody,
                context,
                detail,
                showRateDialog,
                onOpenAuth,
            )
        }
    }

    // Prefers the media URL of iconUrl and falls back to the file URL of iconKey; null until the
    // detail loads.
    val accent = rememberIconAccent(app?.let { api.mediaUrl(it.iconUrl) ?: api.fileUrl(it.iconKey) })
    // Recomputed only when the asset list changes. ScreenshotRow and ScreenshotViewer both index
    // into this one list, so an index from the row opens the same picture in the viewer.
    val screenshots = remember(detail.value?.assets) {
        detail.value?.assets.orEmpty()
            .filter { it.kind == "screenshot" }
            .sortedWith(SortOrderComparator())
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorScheme.background),
    ) {
        // The glow appears once the app is known, behind the transparent top bar.
        if (app != null) IconColorGlow(color = accent)
        // A transparent container lets the glow show through; with zero insets the top bar pads
        // itself for the status bar instead.
        Scaffold(
            containerColor = Color.Transparent,
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
            topBar = {
                TopAppBar(
                    modifier = Modifier.windowInsetsPadding(WindowInsets.statusBars),
                    title = {},
                    navigationIcon = {
                        IconButton(onClick = onBack, content = ComposableSingletonsAppDetailScreen.arrowBackIcon)
                    },
                    actions = {
                        // Favourites and the overflow menu have no actions behind them yet.
                        IconButton(onClick = {}, content = ComposableSingletonsAppDetailScreen.favoriteIcon)
                        IconButton(onClick = {}, content = ComposableSingletonsAppDetailScreen.moreVertIcon)
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
                )
            },
        ) { padding ->
            val d = detail.value
            // Order decides the view: the spinner only while loading, then the error with a retry
            // when no detail exists, else the page. A refresh of a loaded page keeps loading false
            // and the page visible.
            when {
                loading.value -> Box(
                    Modifier.fillMaxSize().padding(padding),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator() }
                d == null -> Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .padding(32.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The error message is used when the failed call gave one, otherwise a fixed
                    // fallback text.
                    Text(
                        text = error.value ?: "Не удалось загрузить приложение",
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Spacer(Modifier.height(12.dp))
                    // Retry reuses reload, which turns the spinner on again because detail is
                    // still null.
                    TextButton(onClick = { reload() }, content = ComposableSingletonsAppDetailScreen.retryButtonText)
                }
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(padding),
                    contentPadding = PaddingValues(bottom = 32.dp),
                ) {
                    item { DetailHeader(api, d) }
                    item {
                        // Without a release the latest code is 0, so any installed version counts
                        // as current and the block shows "Открыть".
                        InstallBlock(
                            state = installState.value,
                            installedVersion = installedVersion.value,
                            latestVersionCode = release?.versionCode ?: 0,
                            onInstall = { startInstall() },
                            onReinstall = { downloadedApk.value?.let { ApkInstaller.install(context, it) } },
                            onOpen = { openInstalled() },
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                        )
                    }
                    if (screenshots.isNotEmpty()) {
                        item {
                            // The row reports the tapped index, which opens the full-screen viewer
                            // below.
                            ScreenshotRow(api, screenshots, onOpen = { viewerIndex.value = it })
                        }
                    }
                    // fullDesc wins unless it is null or blank, so a fullDesc of "  " shows
                    // shortDesc instead; with both blank the section is left out.
                    val description = d.app.fullDesc?.takeIf { it.isNotBlank() } ?: d.app.shortDesc
                    if (description.isNotBlank()) {
                        item { DetailSectionTitle("Описание") }
                        item {
                            Text(
                                text = description,
                                style = MaterialTheme.typography.bodyMedium,
                                lineHeight = 20.sp,
                                modifier = Modifier.padding(horizontal = 16.dp),
                            )
                        }
                    }
                    // Release notes are listed only when the release has a version name or a
                    // changelog that is not blank.
                    if (release != null && (!release.versionName.isNullOrBlank() || !release.changelog.isNullOrBlank())) {
                        item { DetailSectionTitle("Что нового") }
                        item { ReleaseNotes(release) }
                    }
                    item { DetailSectionTitle("Оценки и отзывы") }
                    item {
                        // The distribution stays empty until reviews load, so every bar starts
                        // empty while the average and count already show.
                        RatingSummary(
                            average = mivoliaRatingAverage(d.app, d.stats),
                            count = mivoliaRatingCount(d.app, d.stats),
                            distribution = reviews.value?.distribution.orEmpty(),
                        )
                    }
                    item {
                        Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                            // Signed-in users open the rate dialog; anyone else is sent to sign
                            // in.
                            if (api.isLoggedIn()) {
                                FilledTonalButton(onClick = { showRateDialog.value = true }) {
                                    Text("Оценить приложение", fontWeight = FontWeight.SemiBold)
                                }
                            } else {
                                OutlinedButton(onClick = onOpenAuth, content = ComposableSingletonsAppDetailScreen.loginButtonText)
                            }
                        }
                    }
                    val list = reviews.value?.reviews.orEmpty()
                    // The empty note needs a loaded review response; while reviews load, or after
                    // their fetch failed, nothing is shown here.
                    if (reviews.value != null && list.isEmpty()) {
                        item {
                            Text(
                                text = "Отзывов пока нет",
                                color = colorScheme.onSurfaceVariant,
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                            )
                        }
                    }
                    // Reviews are keyed by id, and LazyColumn requires keys to be unique within
                    // the list.
                    items(list, key = { it.id }) { review ->
                        ReviewCard(review, Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
                    }
                }
            }
        }
    }

    // Placed outside the Scaffold because it opens as a separate dialog window over the whole
    // screen.
    viewerIndex.value?.let { index ->
        ScreenshotViewer(api, screenshots, index, onClose = { viewerIndex.value = null })
    }

    // The dialog's score and text live in the screen's state, so closing and reopening it keeps
    // what was entered.
    if (showRateDialog.value) {
        RateDialog(
            score = rateScore.intValue,
            body = rateBody.value,
            submitting = rateSubmitting.value,
            onScore = { rateScore.intValue = it },
            onBody = { rateBody.value = it },
            onSubmit = { submitRating() },
            onDismiss = { if (!rateSubmitting.value) showRateDialog.value = false },
        )
    }
}

// ---------------------------------------------------------------- header

@Composable
private fun DetailHeader(api: ApiClient, detail: StoreAppDetailResponse) {
    // Header layout: icon with title, developer and source label, then a row of four stats below.
    val colorScheme = MaterialTheme.colorScheme
    val app = detail.app
    val stats = detail.stats
    val average = mivoliaRatingAverage(app, stats)
    val count = mivoliaRatingCount(app, stats)
    // Size comes from the listed release with the highest version code; with no releases it is 0,
    // even when a fallback release is offered.
    val size = detail.releases.maxByOrNull { it.versionCode }?.apkSize ?: 0L
    Column(Modifier.padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            StoreIcon(api, app, 88.dp, 22.dp)
            Spacer(Modifier.width(16.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    text = app.title,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The developer line appears only for a name that is not blank; the source label
                // shows whenever it is not null.
                app.developerName?.takeIf { it.isNotBlank() }?.let { dev ->
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = dev,
                        color = colorScheme.primary,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                app.sourceLabel?.let { label ->
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = label,
                        color = colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        // SpaceEvenly with fixed-width stat columns keeps the four stats aligned whatever their
        // text lengths.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            // The star is shown only next to a real rating.
            HeaderStat(
                value = formatRating(average, count) + if (hasRating(average, count)) " ★" else "",
                label = formatRatingCount(count),
            )
            // Downloads and ratings both go through the mivolia helpers, which take the stats and
            // the app together.
            HeaderStat(value = formatCount(mivoliaDownloadCount(app, stats)), label = "Скачиваний")
            HeaderStat(value = formatBytes(size), label = "Размер")
            HeaderStat(value = contentRatingLabel(app.contentRating), label = "Возраст")
        }
    }
}

/**
 * A fixed 82 dp column; the value stays on one line and the label may wrap to two.
 */
@Composable
private fun HeaderStat(value: String, label: String) {
    Column(
        modifier = Modifier.width(82.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = value,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
            maxLines = 1,
        )
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// ---------------------------------------------------------------- install

/**
 * "Скачать" when the app is not installed, "Обновить" when an older version is, and "Открыть"
 * when the installed version is current. A download shows its progress; a failure shows its
 * message with a retry.
 */
@Composable
private fun InstallBlock(
    state: InstallUiState,
    installedVersion: Long?,
    latestVersionCode: Int,
    onInstall: () -> Unit,
    onReinstall: () -> Unit,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Shared by all the buttons so switching between states keeps the same height.
    val buttonModifier = Modifier.fillMaxWidth().height(48.dp)
    Column(modifier.fillMaxWidth()) {
        // Branch order matters. Downloading and Failed win over the installed state, and a current
        // install wins over Ready. Examples: installed 5 with latest 7 and Idle gives "Обновить";
        // installed 7 with latest 7 gives "Открыть"; after a download of 7 the state is Ready, and
        // once a resume reads 7 the "Открыть" branch takes over.
        when {
            state is InstallUiState.Downloading -> {
                // Progress is a fraction from 0 to 1 shown in whole percent, truncated, so 0.456
                // shows 45%.
                Text(
                    text = "Загрузка… ${(state.progress * 100).toInt()}%",
                    style = MaterialTheme.typography.labelLarge,
                )
                Spacer(Modifier.height(8.dp))
                LinearProgressIndicator(
                    progress = { state.progress },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            state is InstallUiState.Failed -> {
                Text(
                    text = state.message,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(8.dp))
                // Retry calls onInstall, so it goes through the permission check and downloads
                // again.
                Button(onClick = onInstall, modifier = buttonModifier, content = ComposableSingletonsAppDetailScreen.retryButtonBoldText)
            }
            // An installed version at least as new as the latest release counts as current.
            installedVersion != null && installedVersion >= latestVersionCode -> {
                FilledTonalButton(onClick = onOpen, modifier = buttonModifier) {
                    Text("Открыть", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            // A downloaded file is handed to the installer again without a new download.
            state == InstallUiState.Ready -> {
                Button(onClick = onReinstall, modifier = buttonModifier) {
                    Text("Установить", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            // Reached only when the installed version is older than the latest and no download is
            // pending or ready.
            installedVersion != null -> {
                Button(onClick = onInstall, modifier = buttonModifier, content = ComposableSingletonsAppDetailScreen.updateButtonText)
            }
            else -> {
                Button(onClick = onInstall, modifier = buttonModifier, content = ComposableSingletonsAppDetailScreen.downloadButtonText)
            }
        }
    }
}

// ---------------------------------------------------------------- screenshots

@Composable
private fun ScreenshotRow(api: ApiClient, screenshots: List<StoreAsset>, onOpen: (Int) -> Unit) {
    // A horizontal strip of fixed 124 by 220 dp thumbnails, each opening the viewer at its own
    // index.
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The key is the asset id, or its object key when the id is blank, so assets without ids
        // keep stable positions.
        itemsIndexed(screenshots, key = { _, shot -> shot.id.ifBlank { shot.objectKey } }) { index, shot ->
            StoreRemoteImage(
                api = api,
                key = shot.objectKey,
                modifier = Modifier
                    .width(124.dp)
                    .height(220.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .clickable { onOpen(index) }
                    .semantics { contentDescription = "Скриншот ${index + 1}" },
                height = 220.dp,
            )
        }
    }
}

/** Full-screen pager over the screenshots, closed by the white "Закрыть" icon or system back. */
@Composable
private fun ScreenshotViewer(
    api: ApiClient,
    screenshots: List<StoreAsset>,
    initialIndex: Int,
    onClose: () -> Unit,
) {
    // Turning off the platform default width lets the black pager fill the screen.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // initialPage is read only when the pager state is first created; the page count follows
        // the list size.
        val pagerState = rememberPagerState(initialPage = initialIndex) { screenshots.size }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
        ) {
            // Fit scaling shows each screenshot whole, with black bars where proportions differ.
            HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
                StoreRemoteImage(
                    api = api,
                    key = screenshots[page].objectKey,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            }
            IconButton(
                onClick = onClose,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(8.dp),
                content = ComposableSingletonsAppDetailScreen.closeIcon,
            )
        }
    }
}

// ---------------------------------------------------------------- description, release

@Composable
private fun DetailSectionTitle(title: String) {
    // Shared heading style for the description, release notes and reviews sections.
    Text(
        text = title,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 20.dp, bottom = 8.dp),
    )
}

/**
 * Each part is drawn only when it is not blank; the caller ensures at least one of them is.
 */
@Composable
private fun ReleaseNotes(release: StoreRelease) {
    Column(Modifier.padding(horizontal = 16.dp)) {
        release.versionName?.takeIf { it.isNotBlank() }?.let { name ->
            Text(
                text = "Версия $name",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge,
            )
            Spacer(Modifier.height(4.dp))
        }
        release.changelog?.takeIf { it.isNotBlank() }?.let { notes ->
            Text(
                text = notes,
                style = MaterialTheme.typography.bodyMedium,
                lineHeight = 20.sp,
            )
        }
    }
}

// ---------------------------------------------------------------- reviews

@Composable
private fun RatingSummary(average: Double?, count: Long, distribution: Map<String, Int>) {
    // Left column: the average, its stars and the count; right column: one bar per score from 5
    // down to 1.
    val colorScheme = MaterialTheme.colorScheme
    // Bars are relative to the largest score count; with no counts every bar is empty.
    val max = distribution.values.maxOrNull()?.takeIf { it > 0 } ?: 1
    Row(
        modifier = Modifier.padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.width(110.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = formatRating(average, count),
                fontWeight = FontWeight.Bold,
                fontSize = 40.sp,
            )
            // The average is rounded half up to whole stars, so 4.5 fills five and 4.4 fills four;
            // without a rating none are filled.
            Stars(score = average?.let { Math.round(it).toInt() } ?: 0)
            Text(
                text = formatRatingCount(count),
                color = colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            for (score in 5 downTo 1) {
                // Distribution keys are scores as strings. For {"5": 10, "4": 5} max is 10, so bar
                // 5 is full, bar 4 is half and the rest are empty.
                val part = (distribution[score.toString()] ?: 0).toFloat() / max
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = score.toString(),
                        color = colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.width(14.dp),
                    )
                    LinearProgressIndicator(
                        progress = { part },
                        modifier = Modifier
                            .weight(1f)
                            .padding(vertical = 3.dp),
                    )
                }
            }
        }
    }
}

@Composable
private fun Stars(score: Int, size: Int = 14) {
    Row {
        for (i in 1..5) {
            Icon(
                imageVector = if (i <= score) Icons.Rounded.Star else Icons.Rounded.StarBorder,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
                modifier = Modifier.size(size.dp),
            )
        }
    }
}

/**
 * A rounded card with author and date, stars, then title and body, each shown only when not blank.
 */
@Composable
private fun ReviewCard(review: StoreReview, modifier: Modifier = Modifier) {
    val colorScheme = MaterialTheme.colorScheme
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(colorScheme.surfaceVariant)
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = review.authorName,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // The date goes through formatReviewDate, so a missing date shows as empty text.
            Text(
                text = formatReviewDate(review.createdAt),
                color = colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Spacer(Modifier.height(4.dp))
        Stars(score = review.score)
        if (review.title.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = review.title,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        if (review.body.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(
                text = review.body,
                style = MaterialTheme.typography.bodyMedium,
                lineHeight = 20.sp,
            )
        }
    }
}

/** "2024-05-01T10:00:00Z" becomes "01.05.2024"; anything else is shown as it came. */
internal fun formatReviewDate(value: String?): String {
    // Only the count of parts is checked, not their digits: "2024-05" stays as it is, while
    // "ab-cd-ef" becomes "ef.cd.ab".
    if (value == null) return ""
    val parts = value.take(10).split("-")
    return if (parts.size == 3) "${parts[2]}.${parts[1]}.${parts[0]}" else value
}

/**
 * Holds no state of its own; score, text and the submitting flag all come from the caller, which
 * updates them through the callbacks.
 */
@Composable
private fun RateDialog(
    score: Int,
    body: String,
    submitting: Boolean,
    onScore: (Int) -> Unit,
    onBody: (String) -> Unit,
    onSubmit: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Ваша оценка", fontWeight = FontWeight.SemiBold) },
        text = {
            Column {
                Row {
                    // Star i sets the score to i; tapping the same star again leaves it unchanged,
                    // so the score never goes back to 0 here.
                    for (i in 1..5) {
                        IconButton(onClick = { onScore(i) }) {
                            Icon(
                                imageVector = if (i <= score) Icons.Rounded.Star else Icons.Rounded.StarBorder,
                                contentDescription = "Оценка $i",
                                tint = MaterialTheme.colorScheme.primary,
                                modifier = Modifier.size(32.dp),
                            )
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                // The review text is optional; sending needs only a score.
                OutlinedTextField(
                    value = body,
                    onValueChange = onBody,
                    placeholder = { Text("Отзыв (необязательно)") },
                    minLines = 3,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        // A score is required; the button stays off while a submit is running.
        confirmButton = {
            TextButton(onClick = onSubmit, enabled = score > 0 && !submitting) {
                // With a score chosen, the button becomes enabled again once submitting returns to
                // false.
                Text("Отправить", fontWeight = FontWeight.SemiBold)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !submitting, content = ComposableSingletonsAppDetailScreen.cancelButtonText)
        },
    )
}
