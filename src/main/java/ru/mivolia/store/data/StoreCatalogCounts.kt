/*
 * Serializable holder of per-source Long counts; absent fields decode as zero, and total is stored
 * as given rather than summed.
 */
package ru.mivolia.store.data

import kotlinx.serialization.Serializable

@Serializable
data class StoreCatalogCounts(
    val native: Long = 0,
    val rustore: Long = 0,
    val nashstore: Long = 0,
    val ruplay: Long = 0,
    val foss: Long = 0,
    val total: Long = 0,
)
