package ru.mivolia.store.ui.store

/**
 * Maps a LazyColumn index to the key of the catalog row at that position.
 */
internal class CatalogItemKey(
    private val key: ((CatalogItem) -> Any),
    private val items: List<CatalogItem>
) : (Int) -> Any {
    /**
     * Keys from key must be unique across items, as Compose lazy lists require.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

/** Element type of the catalog feed. */
internal typealias CatalogItem = ru.mivolia.store.data.StoreApp
