/*
 * Holds one app's library record, including installed and latest versions, mapped to and from JSON
 * by kotlinx.serialization with snake_case keys.
 */
package ru.mivolia.store.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON that lacks any key still decodes; updateAvailable defaults
 * to false and is not computed from the version codes.
 */
@Serializable
data class StoreLibraryEntry(
    @SerialName("app_id") val appId: String = "",
    val title: String = "",
    @SerialName("package_name") val packageName: String = "",
    @SerialName("short_desc") val shortDesc: String = "",
    val category: String = "",
    @SerialName("icon_key") val iconKey: String? = null,
    @SerialName("icon_url") val iconUrl: String? = null,
    @SerialName("installed_version_code") val installedVersionCode: Int? = null,
    @SerialName("installed_version_name") val installedVersionName: String? = null,
    @SerialName("latest_version_code") val latestVersionCode: Int? = null,
    @SerialName("latest_version_name") val latestVersionName: String? = null,
    @SerialName("update_available") val updateAvailable: Boolean = false,
    val source: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
)
