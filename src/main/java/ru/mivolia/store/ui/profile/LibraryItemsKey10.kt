package ru.mivolia.store.ui.profile

/**
 * Index-to-key adapter where items[index] throws for an index outside the list.
 */
internal class LibraryItemsKey10(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    @Override
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
