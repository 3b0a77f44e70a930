/*
 * Holds a decoded notifications reply for kotlinx.serialization; every field has a default, so
 * missing keys decode as an empty list and zero counts.
 */
package ru.mivolia.store.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StoreNotificationsResponse(
    val notifications: List<StoreNotification> = emptyList(),
    @SerialName("unread_count") val unreadCount: Long = 0,
    val count: Int = 0,
)
