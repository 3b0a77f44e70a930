/*
 * Maps an index to key(index, item), using the item at that index.
 */
package ru.mivolia.store.ui.store

internal class CatalogIndexedKeyFunction(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
