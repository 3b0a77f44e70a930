package ru.mivolia.store.ui.store

internal class CatalogIndexedContentTypeFunction(
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Reading items[index] still throws for an out-of-range index.
     */
    override fun invoke(index: Int): Any? {
        // The item is only read; there is no content type
        items[index]
        return null
    }
}
