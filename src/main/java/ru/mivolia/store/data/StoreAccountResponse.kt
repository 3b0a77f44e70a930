/*
 * Serializable account payload; every field has a default, so missing JSON keys yield an
 * unauthenticated, empty account.
 */
package ru.mivolia.store.data

import kotlinx.serialization.Serializable

@Serializable
data class StoreAccountResponse(
    val authenticated: Boolean = false,
    val user: StoreUser? = null,
    val stats: StoreAccountStats? = null,
    val library: List<StoreLibraryEntry> = emptyList(),
    val reviews: List<StoreMyReview> = emptyList(),
)
