/*
 * Sends an "update" analytics event with the update's app id, package name and latest version
 * code.
 */
package ru.mivolia.store.ui.store

import ru.mivolia.store.data.ApiClient
import ru.mivolia.store.data.StoreUpdateInfo

internal suspend fun trackUpdateEvent(
    api: ApiClient,
    update: StoreUpdateInfo,
) {
    api.trackEvent(
        type = "update",
        appId = update.appId,
        packageName = update.packageName,
        versionCode = update.latestVersionCode,
    )
}
