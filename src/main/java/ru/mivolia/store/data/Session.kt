/*
 * Holds a session cookie plus profile fields that default to empty strings.
 */
package ru.mivolia.store.data

data class Session(
    val cookie: String,
    val username: String = "",
    val email: String = "",
    val displayName: String = "",
)
