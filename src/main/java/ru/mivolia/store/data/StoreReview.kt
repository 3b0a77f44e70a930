/*
 * Holds one app review for kotlinx.serialization, mapping snake_case keys in the serialized form
 * to camelCase properties.
 */
package ru.mivolia.store.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing any key still decodes; versionCode and both
 * timestamps stay null when absent.
 */
@Serializable
data class StoreReview(
    val id: String = "",
    @SerialName("app_id") val appId: String = "",
    @SerialName("author_name") val authorName: String = "Пользователь",
    val score: Int = 0,
    val title: String = "",
    val body: String = "",
    @SerialName("version_code") val versionCode: Int? = null,
    val status: String = "published",
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null
)
