/*
 * Maps an index to the content type of the item at that index.
 */
package ru.mivolia.store.ui.store

internal class CompactChipContentTypeFunction(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
