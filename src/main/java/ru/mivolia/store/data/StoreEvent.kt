/*
 * Plain event record where only type is required and every other field defaults to null when
 * omitted.
 */
package ru.mivolia.store.data

data class StoreEvent(
    val type: String,
    val app_id: String? = null,
    val package_name: String? = null,
    val version_code: Int? = null,
    val score: Int? = null,
    val device_id: String? = null,
)
