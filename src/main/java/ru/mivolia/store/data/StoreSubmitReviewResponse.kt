package ru.mivolia.store.data

import kotlinx.serialization.Serializable

@Serializable
data class StoreSubmitReviewResponse(
    val review: StoreReview = StoreReview(),
    val stats: StoreRatingStats? = null,
)
