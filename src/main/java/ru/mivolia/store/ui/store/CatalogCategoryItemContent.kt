/*
 * Draws one catalog section in a lazy list. The item index selects a category and its app list. A
 * header shows the category title, and visualFor picks which of five carousel styles lays out the
 * apps.
 */
package ru.mivolia.store.ui.store

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.mivolia.store.data.ApiClient
import ru.mivolia.store.data.StoreApp
import ru.mivolia.store.data.StoreCategory

internal class CatalogCategoryItemContent(
    private val items: List<Pair<StoreCategory, List<StoreApp>>>,
    private val api: ApiClient,
    private val installed: Set<String>,
    private val onOpenApp: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws IndexOutOfBoundsException when index is outside items, so the lazy list's item
        // count must match items.size.
        val (category, list) = items[index]
        Column(Modifier.padding(top = 8.dp)) {
            SectionHeader(category.title, Modifier.padding(horizontal = 16.dp, vertical = 10.dp))
            // Each branch passes the same client, apps, installed set and open callback, so only
            // the carousel's layout differs.
            when (visualFor(category)) {
                SectionVisual.ListCarousel ->
                    AppListCarousel(api, list, installed, onOpenApp)

                SectionVisual.IconStrip ->
                    IconStripCarousel(api, list, installed, onOpenApp)

                SectionVisual.PosterCards ->
                    PosterCarousel(api, list, installed, onOpenApp)

                SectionVisual.AccentTiles ->
                    AccentTileCarousel(api, list, installed, onOpenApp)

                SectionVisual.CompactChips ->
                    CompactChipCarousel(api, list, installed, onOpenApp)
            }
        }
    }
}
