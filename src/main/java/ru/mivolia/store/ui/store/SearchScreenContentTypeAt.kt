/*
 * Maps a list index to the content type of the app there.
 */
package ru.mivolia.store.ui.store

import ru.mivolia.store.data.StoreApp

class SearchScreenContentTypeAt(private val contentType: (StoreApp) -> Any?, private val items: List<StoreApp>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
