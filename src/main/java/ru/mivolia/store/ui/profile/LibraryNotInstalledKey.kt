/*
 * Turns a per-item key function into an index-based one through items[index].
 */
package ru.mivolia.store.ui.profile

internal class LibraryNotInstalledKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
