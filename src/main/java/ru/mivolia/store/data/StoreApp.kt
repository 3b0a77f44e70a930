/*
 * Holds one catalog app entry decoded from JSON with snake_case keys. Every field has a default,
 * so a missing key decodes to an empty string, zero, null or a fixed word such as "other" or
 * "native". The computed properties use only the id prefix, source, repoName and the two version
 * pairs to work out origin, display version and a catalog bucket.
 */
package ru.mivolia.store.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Приложение из каталога Mivolia.
 */
@Serializable
data class StoreApp(
    val id: String = "",
    val title: String = "",
    @SerialName("package_name")      val packageName: String = "",
    @SerialName("short_desc")        val shortDesc: String = "",
    @SerialName("full_desc")         val fullDesc: String? = null,
    val category: String = "other",
    @SerialName("icon_key")          val iconKey: String? = null,
    @SerialName("icon_url")          val iconUrl: String? = null,
    @SerialName("feature_graphic_key") val featureGraphicKey: String? = null,
    @SerialName("content_rating")    val contentRating: String = "everyone",
    @SerialName("version_name")      val versionName: String? = null,
    @SerialName("version_code")      val versionCode: Int? = null,
    @SerialName("suggested_version_name") val suggestedVersionName: String? = null,
    @SerialName("suggested_version_code") val suggestedVersionCode: Int? = null,
    @SerialName("developer_name")    val developerName: String? = null,
    @SerialName("updated_at")        val updatedAt: String? = null,
    @SerialName("created_at")        val createdAt: String? = null,
    @SerialName("download_count")    val downloadCount: Long = 0,
    @SerialName("install_count")     val installCount: Long = 0,
    @SerialName("view_count")        val viewCount: Long = 0,
    @SerialName("rating_count")      val ratingCount: Long = 0,
    @SerialName("rating_average")    val ratingAverage: Double? = null,
    val source: String = "native",
    @SerialName("repo_id")           val repoId: String? = null,
    @SerialName("repo_name")         val repoName: String? = null,
    @SerialName("download_url")      val downloadUrl: String? = null,
    val license: String? = null,
    @SerialName("rank_score")        val rankScore: Double = 0.0,
) {
    // An id prefix alone is enough, so id "ext:fdroid:x" with the default source "native" still
    // counts as external.
    val isExternal: Boolean
        get() = id.startsWith("ext:") ||
            source in setOf("external","fdroid","izzy","rustore","foss")

    // Null or blank names such as "" or "  " fall back to the suggested name, which may itself be
    // null.
    val resolvedVersionName: String?
        get() = versionName?.takeIf { it.isNotBlank() } ?: suggestedVersionName

    // Only null falls back here, so a versionCode of 0 is kept.
    val resolvedVersionCode: Int?
        get() = versionCode ?: suggestedVersionCode

    // The order of the branches matters: a non-blank repoName wins over every source, so an
    // F-Droid entry with repoName "Mirror" is labelled "Mirror".
    val sourceLabel: String?
        get() = when {
            !repoName.isNullOrBlank() -> repoName
            source == "rustore" || id.startsWith("ext:rustore:") -> "RuStore"
            source == "fdroid" || id.startsWith("ext:fdroid:") -> "F-Droid"
            source == "izzy" || id.startsWith("ext:izzy:") -> "IzzyOnDroid"
            // These two sources match only through the source field, so an entry with id
            // "ext:other:x" and source "native" gets "Mivolia" even though isExternal is true.
            source == "external" || source == "foss" -> "FOSS"
            else -> "Mivolia"
        }

    // The result is "native" exactly when isExternal is false, because both test the same id
    // prefix and source names.
    val catalogSource: String
        get() = when {
            // This is checked before the general "ext:" test, so RuStore ids do not fall into
            // "foss".
            id.startsWith("ext:rustore:") || source == "rustore" -> "rustore"
            id.startsWith("ext:") || source in setOf("external","fdroid","izzy","foss") -> "foss"
            else -> "native"
        }
}
