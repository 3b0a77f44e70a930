package ru.mivolia.store.ui.store

/**
 * Maps a LazyColumn index to the content type of the catalog row at that position.
 */
internal class CatalogItemContentType(
    private val contentType: ((CatalogItem) -> Any?),
    private val items: List<CatalogItem>
) : (Int) -> Any? {
    /**
     * The index must lie within items; a null contentType result passes through.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
