package ru.mivolia.store.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StoreUnreadCountResponse(
    @SerialName("unread_count") val unreadCount: Long = 0,
)
