/*
 * Serializable user record; every field has a default, so absent keys still decode.
 */
package ru.mivolia.store.data

import kotlinx.serialization.Serializable

@Serializable
data class StoreUser(
    val id: String = "",
    val email: String = "",
    val displayName: String = "",
    val avatarUrl: String? = null,
    val createdAt: String? = null
)
