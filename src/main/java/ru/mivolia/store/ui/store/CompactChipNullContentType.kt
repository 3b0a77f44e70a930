/*
 * Gives every item a null content type, whatever the item is.
 */
package ru.mivolia.store.ui.store

internal object CompactChipNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
