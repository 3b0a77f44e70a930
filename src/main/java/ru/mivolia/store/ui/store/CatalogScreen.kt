/*
 * Renders the store's home catalog: a search pill with a notification bell, a row of category
 * filter chips, and below them either a loading skeleton, an error or empty block, a flat list for
 * one chosen category, or a stack of horizontal carousels built from the whole list. CatalogScreen
 * owns all the state: it seeds the app list from the client's cached home catalog, then fetches a
 * fresh list once on entry and again on each pull-to-refresh. homeSections cuts that list into
 * ranked slices (best, featured, recently updated, apps with a feature graphic, and per-category
 * groups). Each slice goes to a carousel composable that draws rows or tiles from the same
 * StoreApp data, the set of installed package names and the open-app callback.
 */
package ru.mivolia.store.ui.store

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.mivolia.store.data.ApiClient
import ru.mivolia.store.data.StoreApp
import ru.mivolia.store.data.StoreCategory
import ru.mivolia.store.data.contentRatingLabel
import ru.mivolia.store.data.formatRating
import ru.mivolia.store.data.hasRating
import ru.mivolia.store.download.ApkInstaller
import ru.mivolia.store.ui.components.StoreIcon

/**
 * Picks a carousel style for a category. TOOLS and PRODUCTIVITY map to ListCarousel, SOCIAL and
 * FINANCE to IconStrip, MEDIA and EDUCATION to CompactChips, and GAMES to PosterCards. Every other
 * entry, ALL included, falls through to ListCarousel.
 */
internal fun visualFor(cat: StoreCategory): SectionVisual = when (cat) {
    StoreCategory.TOOLS, StoreCategory.PRODUCTIVITY -> SectionVisual.ListCarousel
    StoreCategory.SOCIAL -> SectionVisual.IconStrip
    StoreCategory.GAMES -> SectionVisual.PosterCards
    StoreCategory.MEDIA -> SectionVisual.CompactChips
    StoreCategory.FINANCE -> SectionVisual.IconStrip
    StoreCategory.EDUCATION -> SectionVisual.CompactChips
    else -> SectionVisual.ListCarousel
}

/**
 * Catalog home screen. unreadCount only decides whether the bell shows a dot, and onOpenApp
 * receives an app id from every card and row on the screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CatalogScreen(
    api: ApiClient,
    onOpenApp: (String) -> Unit,
    onOpenSearch: () -> Unit,
    onOpenNotifications: () -> Unit = {},
    unreadCount: Long = 0,
) {
    // Selected filter chip. It starts at ALL, which shows the sectioned home layout rather than a
    // filtered list.
    var category by remember { mutableStateOf(StoreCategory.ALL) }
    // Seeded from the client's cached home catalog, called with 120 to match the limit passed to
    // listApps below, so a return visit paints data before any request finishes. A null cache
    // result becomes an empty list.
    var apps by remember { mutableStateOf(api.peekHomeCatalog(120) ?: emptyList()) }
    // The loading skeleton is shown only when nothing is cached.
    var loading by remember { mutableStateOf(apps.isEmpty()) }
    // True only while a forced pull-to-refresh request runs, and it drives the PullToRefreshBox
    // indicator.
    var refreshing by remember { mutableStateOf(false) }
    // Message of the last failed load, cleared at the start of every reload.
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val scheme = MaterialTheme.colorScheme
    val context = LocalContext.current
    // Set of installed package names, passed to every row and carousel so each card can test its
    // app's packageName for membership.
    val installed = rememberInstalledPackages(apps)

    // Loads the list in the screen's coroutine scope. A forced refresh shows the pull indicator,
    // and a load with no data shows the skeleton. A plain reload over existing data shows neither
    // and swaps the list in silently when the call returns.
    fun reload(forceRefresh: Boolean = false) {
        scope.launch {
            when {
                forceRefresh -> refreshing = true
                apps.isEmpty() -> loading = true
            }
            error = null
            // On failure the current list is left as it is, so the user keeps seeing the cached or
            // previous catalog and only the error changes. A fixed Russian text stands in when the
            // exception carries no message.
            runCatching {
                api.listApps(category = "all", source = "all", limit = 120, forceRefresh = forceRefresh)
            }
                .onSuccess { list -> apps = list }
                .onFailure { e ->
                    error = e.message ?: "Не удалось загрузить витрину"
                }
            // Both flags are cleared after success and failure alike, so a finished request turns
            // off whichever indicator it set.
            loading = false
            refreshing = false
        }
    }

    // Keyed on Unit, so the non-forced load runs once when the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { reload() }

    // Recomputed only when the list instance changes. It is null for an empty list.
    val sections = remember(apps) { homeSections(apps) }

    // For example, with GAMES selected only apps whose category id maps to GAMES through
    // StoreCategory.fromId are kept, while ALL passes the list through unchanged. The result is
    // recomputed whenever the list or the selection changes.
    val shown = remember(apps, category) {
        if (category == StoreCategory.ALL) apps
        else apps.filter { StoreCategory.fromId(it.category) == category }
    }

    // A pull gesture always forces a network refresh, unlike the first load and the retry button.
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = { reload(forceRefresh = true) },
        modifier = Modifier
            .fillMaxSize()
            .background(scheme.background),
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 28.dp),
        ) {
            item {
                SearchEntry(
                    onOpenSearch = onOpenSearch,
                    onOpenNotifications = onOpenNotifications,
                    unreadCount = unreadCount,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                )
            }
            item {
                CategoryRow(
                    selected = category,
                    onSelect = { category = it },
                    modifier = Modifier.padding(bottom = 4.dp),
                )
            }

            // Branch order matters. The skeleton and the error block apply only when there is no
            // list at all, so a failed refresh over existing data still shows that data.
            if (loading && apps.isEmpty()) {
                item(content = ComposableSingletonsCatalogScreen.skeletonItem)
            } else if (error != null && apps.isEmpty()) {
                // Retry reloads without forcing. Because the list is empty, the screen switches
                // back to the skeleton while the request runs. The elvis only satisfies the type,
                // since error is non-null in this branch.
                item { ErrorBlock(error ?: "", onRetry = { reload() }) }
            } else if (shown.isEmpty()) {
                // Reached when data exists but the chosen category has no apps. It is also reached
                // when loading ended with neither data nor an error.
                item(content = ComposableSingletonsCatalogScreen.emptyBlockItem)
            } else if (category != StoreCategory.ALL) {
                // Фильтр по категории — рекомендации не нужны.
                item {
                    // A category filter shows one header with the category title, followed by a
                    // flat list of rows.
                    SectionHeader(
                        title = category.title,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                    )
                }
                val feedItem = FeedAppItemContent(shown, api, installed, onOpenApp, context)
                // Items are keyed by app id, so scroll position and per-row state follow an app
                // when the filtered list changes.
                items(
                    shown.size,
                    CatalogItemKey({ it.id }, shown),
                    CatalogItemContentType(CatalogNullContentType, shown),
                ) { feedItem(this, it) }
            } else {
                // Sections cannot be null here, because this branch needs a non-empty shown list,
                // which under ALL is the whole list; let only unwraps the type. Slices appear in a
                // fixed order: best, collection, hits, recently updated, then one row per
                // category. An empty slice drops both its header and its carousel.
                sections?.let { s ->
                    if (s.best.isNotEmpty()) {
                        item(content = ComposableSingletonsCatalogScreen.bestSectionHeader)
                        item { AppListCarousel(api, s.best, installed, onOpenApp) }
                    }
                    if (s.featured.isNotEmpty()) {
                        item(content = ComposableSingletonsCatalogScreen.collectionSectionHeader)
                        item { PosterCarousel(api, s.featured, installed, onOpenApp) }
                    }
                    if (s.hits.isNotEmpty()) {
                        item(content = ComposableSingletonsCatalogScreen.hitsSectionHeader)
                        item { IconStripCarousel(api, s.hits, installed, onOpenApp) }
                    }
                    if (s.newest.isNotEmpty()) {
                        item(content = ComposableSingletonsCatalogScreen.recentlyUpdatedSectionHeader)
                        item { CompactChipCarousel(api, s.newest, installed, onOpenApp) }
                    }
                    // One lazy item per category group, keyed by category id, so a row keeps its
                    // identity when other groups appear or vanish.
                    val categoryItem = CatalogCategoryItemContent(s.categories, api, installed, onOpenApp)
                    items(
                        s.categories.size,
                        CatalogIndexedKeyFunction({ index, _ -> s.categories[index].first.id }, s.categories),
                        CatalogIndexedContentTypeFunction(s.categories),
                    ) { categoryItem(this, it) }
                }
            }
        }
    }
}

// ---------------------------------------------------------------- data

/** Итоговый балл приложения для сортировки по разделу «Лучшие приложения». */
private fun bestScore(app: StoreApp): Double {
    // The server rank is used as it stands whenever it is positive. Otherwise the score is the
    // rating times ten plus downloads, and downloads count only for non-external apps. Example:
    // rank 0, rating 4.5 and 120 downloads give 45 + 120 = 165. The same app marked external
    // scores 45, and an app with no rating and no rank scores its download count alone.
    val ranked = app.rankScore.takeIf { it > 0 }
    if (ranked != null) return ranked
    val rating = (app.ratingAverage ?: 0.0) * 10
    val popularity = if (app.isExternal) 0.0 else app.downloadCount.toDouble()
    return rating + popularity
}

/**
 * Returns null for an empty list, so the screen has no sections to draw.
 */
internal fun homeSections(apps: List<StoreApp>): HomeSections? {
    if (apps.isEmpty()) return null
    // Best slice: the top nine apps by bestScore, with ties kept in list order because the sort is
    // stable.
    val best = apps.sortedByDescending(::bestScore).take(9)
    // Featured adds the rank score and in-store downloads together, so here a positive rank does
    // not replace downloads as it does in best. For example, rank 30 with 100 downloads scores 130
    // here but 30 in best.
    val featured = apps.sortedByDescending {
        it.rankScore + if (it.isExternal) 0.0 else it.downloadCount.toDouble()
    }.take(9)
    // updatedAt is compared as a string, so the order is lexicographic. A missing value becomes
    // empty and sorts last in descending order.
    val newest = apps.sortedByDescending { it.updatedAt.orEmpty() }.take(9)
    // Hits are the first eight apps, in list order, that have a non-blank feature graphic key. If
    // no app has one, the first six best apps stand in.
    val hits = apps.filter { !it.featureGraphicKey.isNullOrBlank() }.take(8)
        .ifEmpty { best.take(6) }
    // Walks categories in enum order, skipping ALL and any category with no apps, and keeps at
    // most eight apps per group. For example, if only three categories have apps, the result holds
    // three pairs, even though the cap is five.
    val categories = StoreCategory.entries
        .filter { it != StoreCategory.ALL }
        .mapNotNull { cat ->
            val list = apps.filter { StoreCategory.fromId(it.category) == cat }.take(8)
            if (list.isEmpty()) null else cat to list
        }
        .take(5) // максимум 5 плиток по категориям
    return HomeSections(best = best, featured = featured, newest = newest, hits = hits, categories = categories)
}

// ---------------------------------------------------------------- search entry

@Composable
private fun SearchEntry(
    onOpenSearch: () -> Unit,
    onOpenNotifications: () -> Unit,
    unreadCount: Long,
    modifier: Modifier = Modifier,
) {
    // The search pill and the bell share one 44dp height. A corner radius of half that height
    // turns the pill into a capsule and the bell's touch area into a circle.
    val scheme = MaterialTheme.colorScheme
    val height = 44.dp
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(height),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The whole pill is one clickable surface that opens the search screen. It is not a text
        // field and takes no input here.
        Row(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .clip(RoundedCornerShape(height / 2))
                .background(scheme.surfaceVariant)
                .clickable(onClick = onOpenSearch)
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Rounded.Search,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = scheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = "Поиск в Ventora",
                style = MaterialTheme.typography.bodyLarge.copy(
                    color = scheme.onSurfaceVariant,
                    fontSize = 16.sp,
                    lineHeight = 16.sp,
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Колокольчик уведомлений.
        Box(
            modifier = Modifier
                .size(height)
                .clip(RoundedCornerShape(height / 2))
                .clickable(onClick = onOpenNotifications),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Outlined.Notifications,
                contentDescription = "Уведомления",
                modifier = Modifier.size(24.dp),
                tint = scheme.primary,
            )
            // A 9dp dot only signals that something is unread. The count itself is never drawn.
            if (unreadCount > 0) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 6.dp, end = 6.dp)
                        .size(9.dp)
                        .clip(CircleShape)
                        .background(scheme.error),
                )
            }
        }
    }
}

// ---------------------------------------------------------------- section header

@Composable
internal fun SectionHeader(
    title: String,
    modifier: Modifier = Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The title takes all remaining width through weight, which pushes the arrow icon to the
        // row's end.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
        )
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight,
            contentDescription = null,
            tint = scheme.onSurfaceVariant,
        )
    }
}

// ---------------------------------------------------------------- section visuals

@Composable
internal fun AppListCarousel(
    client: ApiClient,
    apps: List<StoreApp>,
    installed: Set<String>,
    onOpenApp: (String) -> Unit,
) {
    val context = LocalContext.current
    // Groups apps into vertical pages of three. For example, seven apps give pages of 3, 3 and 1.
    val pages = remember(apps) { apps.chunked(3) }
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Keys are page indexes, so each page is identified by its position in the row rather than
        // by its apps.
        items(pages.size, key = { "list-page-$it" }) { pageIndex ->
            val page = pages[pageIndex]
            Column(
                modifier = Modifier.width(320.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Tapping a row opens the details page. The row's action launches the installed
                // app and falls back to the details page when ApkInstaller.openApp reports false.
                page.forEach { app ->
                    FeedAppRow(
                        client = client,
                        app = app,
                        installed = app.packageName in installed,
                        onOpen = { onOpenApp(app.id) },
                        onAction = {
                            if (!ApkInstaller.openApp(context, app.packageName)) onOpenApp(app.id)
                        },
                    )
                }
                // Pads a short last page with 76dp spacers, matching FeedAppRow's fixed height, so
                // every page column has the same height. A one-app page gets two spacers.
                repeat(3 - page.size) { Spacer(Modifier.height(76.dp)) }
            }
        }
    }
}

/**
 * Horizontal strip of app tiles, one lazy item per app, keyed by app id.
 */
@Composable
internal fun IconStripCarousel(
    client: ApiClient,
    apps: List<StoreApp>,
    installed: Set<String>,
    onOpenApp: (String) -> Unit,
) {
    val context = LocalContext.current
    // The item classes are called, not passed as the items content: handed over as function
    // values, their composable invoke is not the one the lazy list calls.
    val tile = IconStripItemContent(apps, onOpenApp, client, installed, context)
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        items(
            apps.size,
            IconStripItemKey({ (it as StoreApp).id }, apps),
            IconStripItemContentType(IconStripNoContentType, apps),
        ) { tile(this, it) }
    }
}

/**
 * Horizontal row of 120dp poster cards. Tapping a card opens the app's page, and each card has its
 * own action chip.
 */
@Composable
internal fun PosterCarousel(
    client: ApiClient,
    apps: List<StoreApp>,
    installed: Set<String>,
    onOpenApp: (String) -> Unit,
) {
    val context = LocalContext.current
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Keys are the app id with a poster- prefix, so they stay unique within this row as long
        // as ids are unique.
        items(
            apps.size,
            PosterItemKey({ "poster-${(it as StoreApp).id}" }, apps),
            PosterItemContentType(PosterItemNullContentType, apps),
        ) { index ->
            val app = apps[index]
            // The card's click action is remembered per app and callback, so a recomposition
            // reuses the same instance instead of building a new one.
            val openCard = remember(onOpenApp, app) { PosterOpenAction(onOpenApp, app) }
            Column(
                modifier = Modifier
                    .width(120.dp)
                    .clickable(onClick = openCard),
            ) {
                // The icon is drawn at 120dp with 20dp corners, filling the card's full width.
                StoreIcon(client, app, 120.dp, 20.dp)
                Text(
                    text = app.title,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(6.dp))
                // The chip opens the page, or launches the app once it is installed.
                val openChip = remember(onOpenApp, app) { PosterSecondaryOpenAction(onOpenApp, app) }
                val launchChip = remember(context, app, onOpenApp) { PosterLaunchOrOpenAction(context, app, onOpenApp) }
                // The chip is switched by whether the app's package is in the installed set, and
                // it gets both remembered actions.
                CatalogActionChip(app.packageName in installed, openChip, launchChip, horizontalPadding = 12.dp, verticalPadding = 5.dp)
            }
        }
    }
}

/**
 * Horizontal row of accent tiles, one lazy item per app, keyed by app id, built the same way as
 * IconStripCarousel.
 */
@Composable
internal fun AccentTileCarousel(
    client: ApiClient,
    apps: List<StoreApp>,
    installed: Set<String>,
    onOpenApp: (String) -> Unit,
) {
    val context = LocalContext.current
    val tile = AccentTileItemContent(apps, onOpenApp, client, installed, context)
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        items(
            apps.size,
            AccentTileItemKey({ it.id }, apps),
            AccentTileItemContentType(AccentTileNullContentType, apps),
        ) { tile(this, it) }
    }
}

/**
 * Horizontal row of compact chips keyed by app id.
 */
@Composable
internal fun CompactChipCarousel(
    client: ApiClient,
    apps: List<StoreApp>,
    installed: Set<String>,
    onOpenApp: (String) -> Unit,
) {
    val context = LocalContext.current
    // The color scheme is read here, in composable scope, and handed to the item content along
    // with the list and callbacks.
    val chip = CompactChipCarouselItem(apps, MaterialTheme.colorScheme, onOpenApp, client, installed, context)
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        items(
            apps.size,
            CompactChipKeyFunction({ (it as StoreApp).id }, apps),
            CompactChipContentTypeFunction(CompactChipNullContentType, apps),
        ) { chip.invoke(this, it) }
    }
}

/**
 * One app row with a fixed 76dp height, which AppListCarousel's spacers rely on. Tapping anywhere
 * opens the app, and the trailing chip runs onAction.
 */
@Composable
internal fun FeedAppRow(
    client: ApiClient,
    app: StoreApp,
    installed: Boolean,
    onOpen: () -> Unit,
    onAction: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    // Formatted on every composition, but shown only when hasRating returns true below.
    val ratingText = formatRating(app.ratingAverage, app.ratingCount)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(76.dp)
            .clickable(onClick = onOpen),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StoreIcon(client, app, 56.dp, 14.dp)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = app.title,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(2.dp))
            // The subtitle falls back to the category title when the short description is blank.
            Text(
                text = app.shortDesc.takeIf { it.isNotBlank() }
                    ?: StoreCategory.fromId(app.category).title,
                color = scheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (hasRating(app.ratingAverage, app.ratingCount)) {
                    Icon(
                        imageVector = Icons.Rounded.Star,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = scheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.width(3.dp))
                    Text(
                        text = ratingText,
                        color = scheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Medium,
                    )
                    Spacer(Modifier.width(8.dp))
                }
                // The content rating label is always shown, with or without a star rating before
                // it.
                Text(
                    text = contentRatingLabel(app.contentRating),
                    color = scheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        Spacer(Modifier.width(10.dp))
        // The chip gets the installed flag, so it can choose between the open and action
        // callbacks.
        CatalogActionChip(installed, onOpen, onAction)
    }
}

// ---------------------------------------------------------------- category chips

@Composable
private fun CategoryRow(
    selected: StoreCategory,
    onSelect: (StoreCategory) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Builds one filter chip for every StoreCategory entry, ALL included, and reports a tap
    // through onSelect. The chip's state is held by the caller.
    val scheme = MaterialTheme.colorScheme
    // horizontalScroll comes before padding, so the 16dp insets are part of the scrolled content
    // and move with the chips instead of clipping them.
    Row(
        modifier = modifier
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Borders are transparent with zero width in every state, so a selected chip stands out
        // only through the primary container color and its semibold label.
        StoreCategory.entries.forEach { cat ->
            FilterChip(
                selected = selected == cat,
                onClick = { onSelect(cat) },
                label = {
                    Text(
                        text = cat.title,
                        fontWeight = if (selected == cat) FontWeight.SemiBold
                            else FontWeight.Medium,
                    )
                },
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = scheme.surfaceVariant,
                    labelColor = scheme.onSurfaceVariant,
                    selectedContainerColor = scheme.primary,
                    selectedLabelColor = scheme.onPrimary,
                ),
                border = FilterChipDefaults.filterChipBorder(
                    enabled = true,
                    selected = selected == cat,
                    borderColor = Color.Transparent,
                    selectedBorderColor = Color.Transparent,
                    disabledBorderColor = Color.Transparent,
                    disabledSelectedBorderColor = Color.Transparent,
                    borderWidth = 0.dp,
                    selectedBorderWidth = 0.dp,
                ),
            )
        }
    }
}

/**
 * Centered failure message with a retry button under it, which calls the caller's onRetry.
 */
@Composable
private fun ErrorBlock(message: String, onRetry: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text = message, style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(12.dp))
        TextButton(onClick = onRetry, content = ComposableSingletonsCatalogScreen.retryButtonText)
    }
}

/**
 * Centered message in the onSurfaceVariant color. It offers no action.
 */
@Composable
internal fun EmptyBlock(message: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(48.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
