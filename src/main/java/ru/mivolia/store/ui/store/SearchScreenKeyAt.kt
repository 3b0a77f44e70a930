/*
 * Maps a list index to the key of the app there.
 */
package ru.mivolia.store.ui.store

import ru.mivolia.store.data.StoreApp

class SearchScreenKeyAt(private val key: (StoreApp) -> Any, private val items: List<StoreApp>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
