/*
 * Maps an index to the key of the item at that index.
 */
package ru.mivolia.store.ui.store

internal class CompactChipKeyFunction(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
