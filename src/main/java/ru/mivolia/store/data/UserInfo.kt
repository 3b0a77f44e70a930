package ru.mivolia.store.data

import kotlinx.serialization.Serializable

/** Профиль пользователя. */
@Serializable
data class UserInfo(
    val username: String = "",
    val email: String = "",
    /** Отображаемое имя; может быть пустым. */
    val displayName: String = ""
)
