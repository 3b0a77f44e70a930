/*
 * Returns null for any item, giving every row the same content type.
 */
package ru.mivolia.store.ui.profile

internal object LibraryNotInstalledNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
