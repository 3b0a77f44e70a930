/*
 * Decodes one asset record; any absent JSON key falls back to its default, and two fields read
 * snake_case keys.
 */
package ru.mivolia.store.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StoreAsset(
    val id: String = "",
    val kind: String = "",
    @SerialName("object_key") val objectKey: String = "",
    @SerialName("sort_order") val sortOrder: Int = 0,
)
