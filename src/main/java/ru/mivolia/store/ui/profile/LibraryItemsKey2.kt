package ru.mivolia.store.ui.profile

/**
 * Maps a list index to key(items[index]), so an out-of-range index throws.
 */
internal class LibraryItemsKey2(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    @Override
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
