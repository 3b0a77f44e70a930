/*
 * Gives every catalog item the same null content type.
 */
package ru.mivolia.store.ui.store

internal object CatalogNullContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
