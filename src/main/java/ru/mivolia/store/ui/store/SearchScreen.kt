/*
 * Runs a live app search: each keystroke updates query, a debounced snapshotFlow copies settled
 * text into debouncedQuery, and an effect keyed on that value and on attempt calls api.listApps.
 * The effect writes results, searched and error. The Scaffold body reads them in a fixed order to
 * pick between nothing, an error with retry, a skeleton, an empty message or the result list. Rows
 * are built through SearchScreenItemContent, with the installed-package state derived from the
 * current results.
 */
package ru.mivolia.store.ui.store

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
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.debounce
import ru.mivolia.store.data.ApiClient
import ru.mivolia.store.data.StoreApp
import ru.mivolia.store.ui.components.SkeletonSection

/**
 * Full-screen app search. The query is debounced, so typing sends one request per pause.
 * System back is handled by MainScreen; the arrow calls the same onBack.
 */
@OptIn(FlowPreview::class)
@Composable
fun SearchScreen(
    api: ApiClient,
    onBack: () -> Unit,
    onOpenApp: (String) -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    val context = LocalContext.current
    var query by remember { mutableStateOf("") }
    // Kept as a State object rather than a delegate, so the same holder can be handed to the
    // collector below while composition reads its value.
    val debouncedQuery = remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<StoreApp>>(emptyList()) }
    // The query whose results are in results; until it equals the debounced one, a skeleton shows.
    var searched by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Bumped by the retry button, so the same query is requested again.
    var attempt by remember { mutableIntStateOf(0) }
    // Computed from the current results and handed to every row, so install state follows each new
    // result list.
    val installed = rememberInstalledPackages(results)
    val focus = remember { FocusRequester() }

    LaunchedEffect(Unit) {
        focus.requestFocus()
        // collect suspends for as long as the screen is composed, so the focus request has to come
        // before it. With a 350 ms debounce, typing "ma", "map" and "maps" within 350 ms of each
        // other hands on only "maps".
        snapshotFlow { query }.debounce(350).collect(SearchScreenDebouncedCollector(debouncedQuery))
    }

    // A new query or a retry cancels the request still running and starts another.
    LaunchedEffect(debouncedQuery.value, attempt) {
        // The key is the raw text but the request uses the trimmed one, so "maps " and "maps" both
        // send "maps". Adding only a trailing space still reruns the effect with the same q.
        val q = debouncedQuery.value.trim()
        // Clearing the error first lets the body fall through to the skeleton or the old results
        // while this request runs.
        error = null
        if (q.isBlank()) {
            results = emptyList()
            // A blank query is recorded as searched without a request, so the next non-blank query
            // starts from empty results and shows the skeleton.
            searched = q
            return@LaunchedEffect
        }
        // runCatching also catches the CancellationException of a cancelled call, which is why the
        // check below is needed before the result is used.
        val result = runCatching { api.listApps(query = q) }
        // A cancelled request leaves the state to the one that replaced it.
        ensureActive()
        result
            .onSuccess { list ->
                results = list
                // searched only moves on success. After a failure it keeps the older query, so a
                // retry that still has empty results shows the skeleton again.
                searched = q
            }
            .onFailure { e ->
                error = e.message ?: "Не удалось выполнить поиск"
            }
    }

    // The Scaffold is given no insets; the top bar pads for the status bar itself and the body
    // uses only the Scaffold padding.
    Scaffold(
        containerColor = scheme.background,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        topBar = {
            Row(
                modifier = Modifier
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .fillMaxWidth()
                    .padding(start = 4.dp, end = 16.dp, top = 8.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack, content = ComposableSingletonsSearchScreen.backIcon)
                // The field writes query on every change; nothing is requested until the debounced
                // copy catches up.
                TextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(focus),
                    // Same wording as the storefront's search entry.
                    placeholder = {
                        Text(
                            text = "Поиск в Ventora",
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    },
                    leadingIcon = {
                        Icon(
                            imageVector = Icons.Rounded.Search,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                        )
                    },
                    singleLine = true,
                    shape = RoundedCornerShape(22.dp),
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = scheme.surfaceVariant,
                        unfocusedContainerColor = scheme.surfaceVariant,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                    ),
                )
            }
        },
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // The branches are tried in order, so an error hides even earlier results. The empty
            // message is reached only once searched equals the trimmed debounced query: empty
            // results with searched "maps" for the query "maps" gives "Ничего не найдено".
            when {
                // A blank query shows nothing until the user types.
                debouncedQuery.value.isBlank() -> Unit
                error != null -> Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(32.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = error ?: "",
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Spacer(Modifier.height(12.dp))
                    // Incrementing attempt changes the effect's key, so the same debounced query
                    // is sent again.
                    TextButton(onClick = { attempt++ }, content = ComposableSingletonsSearchScreen.retryButtonText)
                }
                // The previous results stay on screen while the next query loads.
                results.isEmpty() && searched != debouncedQuery.value.trim() -> SkeletonSection(modifier = Modifier.padding(16.dp))
                results.isEmpty() -> EmptyBlock("Ничего не найдено")
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(vertical = 8.dp),
                ) {
                    // Called, not passed as the items content, as in the storefront's carousels.
                    val row = SearchScreenItemContent(results, api, installed, onOpenApp, context)
                    // Keys are app ids, so ids must be unique within the results.
                    items(
                        results.size,
                        SearchScreenKeyAt({ it.id }, results),
                        SearchScreenContentTypeAt(SearchScreenDefaultContentType, results),
                    ) { row(this, it) }
                }
            }
        }
    }
}

/**
 * One search result: the catalog feed row with its install/open chip.
 */
@Composable
internal fun SearchAppRow(
    api: ApiClient,
    app: StoreApp,
    installed: Boolean,
    onClick: () -> Unit,
    onLaunch: () -> Unit,
) {
    // onClick becomes the feed row's onOpen and onLaunch its onAction, with the padding every
    // search row uses.
    FeedAppRow(
        client = api,
        app = app,
        installed = installed,
        onOpen = onClick,
        onAction = onLaunch,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
    )
}
