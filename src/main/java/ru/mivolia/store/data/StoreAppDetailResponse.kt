/*
 * Decodes an app detail reply; absent fields fall back to a default-constructed app, empty lists,
 * or null stats.
 */
package ru.mivolia.store.data

import kotlinx.serialization.Serializable

@Serializable
data class StoreAppDetailResponse(
    val app: StoreApp = StoreApp(),
    val assets: List<StoreAsset> = emptyList(),
    val releases: List<StoreRelease> = emptyList(),
    val stats: StoreStats? = null
)
