package ru.mivolia.store.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StoreRelease(
    @SerialName("version_code") val versionCode: Int = 0,
    @SerialName("version_name") val versionName: String? = null,
    @SerialName("apk_key") val apkKey: String? = null,
    @SerialName("apk_size") val apkSize: Long = 0,
    val changelog: String? = null,
    @SerialName("download_url") val downloadUrl: String? = null,
)
