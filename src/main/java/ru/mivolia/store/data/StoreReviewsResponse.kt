/*
 * Describes a serializable reviews payload in which every field has a default, so absent keys
 * still decode.
 */
package ru.mivolia.store.data

import kotlinx.serialization.Serializable

/**
 * When a key is absent, its default is used: a missing limit gives 20, and a missing stats or
 * viewer gives null.
 */
@Serializable
data class StoreReviewsResponse(
    val reviews: List<StoreReview> = emptyList(),
    val total: Long = 0,
    val distribution: Map<String, Int> = emptyMap(),
    val limit: Int = 20,
    val offset: Int = 0,
    val stats: StoreRatingStats? = null,
    val viewer: StoreReviewViewer? = null,
)
