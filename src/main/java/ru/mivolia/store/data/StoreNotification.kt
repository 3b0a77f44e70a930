/*
 * Holds a store notification decoded from JSON, mapping snake_case field names onto properties,
 * and reads link and app id strings from its free-form data map by trying several keys.
 */
package ru.mivolia.store.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Уведомление магазина.
 *
 * [data] — произвольные пары, из которых читаются глубокая ссылка (`deep_link`)
 * и id связанного приложения (`app_id`).
 */
@Serializable
data class StoreNotification(
    val id: String = "",
    val kind: String = "announcement",
    val title: String = "",
    val body: String = "",
    val data: JsonObject? = null,
    val audience: String = "all",
    @SerialName("publish_at")
    val publishAt: String? = null,
    @SerialName("expires_at")
    val expiresAt: String? = null,
    val read: Boolean = false,
    @SerialName("created_at")
    val createdAt: String? = null,
) {
    /**
     * Null if data or the key is absent, the value is JSON null, or the text is blank; a
     * non-primitive value makes jsonPrimitive throw.
     */
    fun dataString(key: String): String? =
        data?.get(key)?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }

    /**
     * A blank deep_link falls through to deepLink.
     */
    val deepLink: String?
        get() = dataString("deep_link") ?: dataString("deepLink")

    /**
     * First non-blank key wins, so {"id":"42"} yields "42".
     */
    val linkedAppId: String?
        get() = dataString("app_id") ?: dataString("appId") ?: dataString("id")
}
