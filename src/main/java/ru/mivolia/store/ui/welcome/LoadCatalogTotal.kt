/*
 * Suspends until the API returns the catalog total, then stores it in observable Compose state.
 */
package ru.mivolia.store.ui.welcome

import androidx.compose.runtime.MutableLongState
import ru.mivolia.store.data.ApiClient

internal suspend fun loadCatalogTotal(api: ApiClient, catalogTotal: MutableLongState) {
    catalogTotal.longValue = api.catalogTotal(39000L)
}
