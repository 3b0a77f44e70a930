/*
 * Turns a key function that takes an item into one that takes an index, by looking up
 * items[index].
 */
package ru.mivolia.store.ui.store

class IconStripItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
