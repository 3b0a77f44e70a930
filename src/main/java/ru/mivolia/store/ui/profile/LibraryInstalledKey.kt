/*
 * Turns a list index into the key computed for that item.
 */
package ru.mivolia.store.ui.profile

internal class LibraryInstalledKey(
    private val key: (Any) -> Any,
    private val items: List<LibraryItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
