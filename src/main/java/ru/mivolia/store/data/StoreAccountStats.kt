/*
 * Decodes account statistics from snake_case JSON keys; absent counts become zero, and an absent
 * average score stays null.
 */
package ru.mivolia.store.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StoreAccountStats(
    @SerialName("library_count") val libraryCount: Long = 0,
    @SerialName("reviews_count") val reviewsCount: Long = 0,
    @SerialName("reviews_avg_score") val reviewsAvgScore: Double? = null
)
