/*
 * Finds the content type for a list index by passing items[index] to contentType.
 */
package ru.mivolia.store.ui.store

class PosterItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
