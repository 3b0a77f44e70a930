/*
 * Turns a list index into the content type that contentType gives for that item.
 */
package ru.mivolia.store.ui.profile

internal class LibraryInstalledContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<LibraryItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
