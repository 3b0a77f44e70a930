/*
 * Holds one app's update record decoded from JSON with kotlinx.serialization, mapping snake_case
 * keys to Kotlin properties. Every field has a default, so a missing key yields an empty string,
 * zero, false or null instead of a decoding error.
 */
package ru.mivolia.store.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * apkSizeRaw stays private and typed as JsonElement so that decoding accepts a number, a string or
 * any other JSON value under apk_size without throwing; callers read apkSize instead.
 */
@Serializable
data class StoreUpdateInfo(
    @SerialName("package_name") val packageName: String = "",
    @SerialName("app_id") val appId: String = "",
    val source: String? = null,
    @SerialName("update_available") val updateAvailable: Boolean = false,
    @SerialName("installed_version_code") val installedVersionCode: Int = 0,
    @SerialName("latest_version_code") val latestVersionCode: Int = 0,
    @SerialName("latest_version_name") val latestVersionName: String? = null,
    val changelog: String? = null,
    @SerialName("apk_key") val apkKey: String? = null,
    @SerialName("apk_size") private val apkSizeRaw: JsonElement? = null,
    val sha256: String? = null,
    val title: String = "",
    @SerialName("icon_key") val iconKey: String? = null,
    @SerialName("icon_url") val iconUrl: String? = null,
    @SerialName("download_url") val downloadUrl: String? = null,
) {
    // The size may come as a JSON number or as a numeric string; anything else counts as 0.
    val apkSize: Long
        get() = when (apkSizeRaw) {
            is JsonPrimitive -> apkSizeRaw.longOrNull ?: apkSizeRaw.content.toLongOrNull() ?: 0L
            else -> 0L
        }
}
