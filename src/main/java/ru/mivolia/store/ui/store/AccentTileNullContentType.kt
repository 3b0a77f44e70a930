/*
 * Gives every accent tile item the same null content type.
 */
package ru.mivolia.store.ui.store

internal object AccentTileNullContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
