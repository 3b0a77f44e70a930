/*
 * Serializable auth result where every field has a default, so absent JSON keys still decode.
 */
package ru.mivolia.store.data

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val token: String = "",
    val tokenType: String = "Bearer",
    val expiresIn: Long? = null,
    val server: String? = null,
    val username: String = "",
    val email: String? = null,
)
