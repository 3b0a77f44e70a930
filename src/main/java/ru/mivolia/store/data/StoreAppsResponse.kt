/*
 * Decodes a JSON listing of store apps alongside optional catalog and count fields.
 */
package ru.mivolia.store.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys yield null counts or an empty apps list.
 */
@Serializable
internal data class StoreAppsResponse(
    val apps: List<StoreApp> = emptyList(),
    val catalog: StoreCatalogCounts? = null,
    @SerialName("deduped_count") val dedupedCount: Long? = null,
    val total: Long? = null,
)
