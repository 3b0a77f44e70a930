package ru.mivolia.store.data

/**
 * Only type is required; every other field stays null unless given.
 */
data class StoreEvent(
    val type: String,
    val appId: String? = null,
    val packageName: String? = null,
    val versionCode: Int? = null,
    val score: Int? = null,
    val deviceId: String? = null,
)
