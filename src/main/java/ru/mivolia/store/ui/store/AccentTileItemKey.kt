package ru.mivolia.store.ui.store

import ru.mivolia.store.data.StoreApp

/**
 * Maps a LazyRow index to the key of the accent tile at that position.
 */
internal class AccentTileItemKey(
    private val key: ((StoreApp) -> Any),
    private val items: List<StoreApp>
) : (Int) -> Any {
    /**
     * Keys from key must be unique across items, as Compose lazy lists require.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
