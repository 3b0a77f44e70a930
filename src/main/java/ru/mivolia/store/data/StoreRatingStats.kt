/*
 * Holds a rating summary mapped from the serialized keys rating_average and rating_count.
 */
package ru.mivolia.store.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing average decodes as null, while a missing count decodes as zero.
 */
@Serializable
data class StoreRatingStats(
    @SerialName("rating_average") val ratingAverage: Double? = null,
    @SerialName("rating_count") val ratingCount: Long = 0,
)
