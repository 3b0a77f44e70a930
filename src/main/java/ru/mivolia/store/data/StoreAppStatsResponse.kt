/*
 * Decodes a store app's statistics JSON object, mapping snake_case keys to Kotlin properties.
 */
package ru.mivolia.store.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let missing keys decode without error.
 */
@Serializable
internal data class StoreAppStatsResponse(
    @SerialName("app_id") val appId: String = "",
    @SerialName("package_name") val packageName: String = "",
    val title: String = "",
    val stats: StoreStats = StoreStats(),
)
