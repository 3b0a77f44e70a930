/*
 * Turns a contentType function that takes an item into one that takes a list index, by looking up
 * items[index].
 */
package ru.mivolia.store.ui.store

import ru.mivolia.store.data.StoreApp

class IconStripItemContentType(private val contentType: (StoreApp) -> Any?, private val items: List<StoreApp>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
