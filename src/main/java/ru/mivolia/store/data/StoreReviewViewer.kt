/*
 * Holds review-related flags for the viewer, decoded from JSON with two snake_case keys mapped by
 * name.
 */
package ru.mivolia.store.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every flag defaults to false, so JSON that omits a key still decodes.
 */
@Serializable
data class StoreReviewViewer(
    val authenticated: Boolean = false,
    @SerialName("in_library") val inLibrary: Boolean = false,
    @SerialName("can_review") val canReview: Boolean = false,
    val reviewed: Boolean = false,
)
