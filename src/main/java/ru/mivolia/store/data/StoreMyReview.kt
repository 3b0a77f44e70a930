/*
 * Describes a review record that kotlinx.serialization maps to and from JSON with snake_case keys.
 */
package ru.mivolia.store.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a JSON object missing any key still decodes: text becomes empty,
 * score zero, and the icon key and timestamps null.
 */
@Serializable
data class StoreMyReview(
    val id: String = "",
    @SerialName("app_id") val appId: String = "",
    @SerialName("app_title") val appTitle: String = "",
    @SerialName("app_icon_key") val appIconKey: String? = null,
    @SerialName("package_name") val packageName: String = "",
    val score: Int = 0,
    val title: String = "",
    val body: String = "",
    val status: String = "",
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
)
