/*
 * Decoded reply counting accepted and rejected events.
 */
package ru.mivolia.store.data

import kotlinx.serialization.Serializable

/**
 * Missing keys decode to false or zero.
 */
@Serializable
data class StoreEventsResponse(
    val ok: Boolean = false,
    val accepted: Int = 0,
    val rejected: Int = 0,
)
