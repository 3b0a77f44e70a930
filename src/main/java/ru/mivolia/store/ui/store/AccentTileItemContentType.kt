package ru.mivolia.store.ui.store

import ru.mivolia.store.data.StoreApp

/**
 * Maps a LazyRow index to the content type of the accent tile at that position.
 */
internal class AccentTileItemContentType(
    private val contentType: ((StoreApp) -> Any?),
    private val items: List<StoreApp>
) : (Int) -> Any? {
    /**
     * The index must lie within items; a null contentType result passes through.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
