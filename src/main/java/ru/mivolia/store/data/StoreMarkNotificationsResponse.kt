/*
 * Decoded reply giving the marked count and the unread count.
 */
package ru.mivolia.store.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The wire key unread_count maps to unreadCount, and missing keys decode as false or zero.
 */
@Serializable
data class StoreMarkNotificationsResponse(
    val ok: Boolean = false,
    val marked: Int = 0,
    @SerialName("unread_count") val unreadCount: Long = 0,
)
