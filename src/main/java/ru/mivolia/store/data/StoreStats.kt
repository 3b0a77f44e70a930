/*
 * Decodes store counters that may arrive under plain or snake_case names, and resolves each pair
 * to one value.
 */
package ru.mivolia.store.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode as 0, or null for ratingAverage.
 */
@Serializable
data class StoreStats(
    val downloads: Long = 0,
    val installs: Long = 0,
    val views: Long = 0,
    val updates: Long = 0,
    @SerialName("download_count") val downloadCountAlt: Long = 0,
    @SerialName("install_count") val installCountAlt: Long = 0,
    @SerialName("view_count") val viewCountAlt: Long = 0,
    @SerialName("rating_count") val ratingCount: Long = 0,
    @SerialName("rating_average") val ratingAverage: Double? = null
) {
    // Positive primary count wins, otherwise the positive alternate count, otherwise 0.
    val downloadsResolved: Long
        get() = downloads.takeIf { it > 0 } ?: downloadCountAlt.takeIf { it > 0 } ?: 0L
    /**
     * Same rule as downloads: installs 0 with install_count 12 gives 12; both negative gives 0.
     */
    val installsResolved: Long
        get() = installs.takeIf { it > 0 } ?: installCountAlt.takeIf { it > 0 } ?: 0L
    val viewsResolved: Long
        get() = views.takeIf { it > 0 } ?: viewCountAlt.takeIf { it > 0 } ?: 0L
}
