package ru.mivolia.store.data

import kotlinx.serialization.Serializable

@Serializable
data class StoreUpdatesCheckResponse(
    val updates: List<StoreUpdateInfo> = emptyList(),
)
