/*
 * Auth check reply; missing keys decode as unauthenticated, with null user and error.
 */
package ru.mivolia.store.data

import kotlinx.serialization.Serializable

@Serializable
data class StoreAuthMeResponse(
    val authenticated: Boolean = false,
    val user: StoreUser? = null,
    val error: String? = null,
)
