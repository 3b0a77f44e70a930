/*
 * Decoded reply wrapping one library entry after a write.
 */
package ru.mivolia.store.data

import kotlinx.serialization.Serializable

/**
 * An absent entry key falls back to a default-constructed entry.
 */
@Serializable
internal data class StoreLibraryWriteResponse(
    val entry: StoreLibraryEntry = StoreLibraryEntry(),
)
