/*
 * Maps a list index to contentType(items[index]); an index outside items throws.
 */
package ru.mivolia.store.ui.profile

internal class LibraryUpdatesContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
