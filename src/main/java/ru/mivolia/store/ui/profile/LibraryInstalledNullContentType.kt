/*
 * A content-type function that returns null for any item it gets.
 */
package ru.mivolia.store.ui.profile

internal object LibraryInstalledNullContentType : (Any) -> Any? {
    override fun invoke(item: Any): Nothing? = null
}
