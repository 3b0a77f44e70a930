/*
 * Sends an API event for a starting install, typed "update" or "install" by the pending flag, with
 * app id, package and release version code.
 */
package ru.mivolia.store.ui.store

import androidx.compose.runtime.MutableState
import ru.mivolia.store.data.ApiClient
import ru.mivolia.store.data.StoreApp
import ru.mivolia.store.data.StoreRelease

internal suspend fun trackInstallStart(
    client: ApiClient,
    app: StoreApp,
    release: StoreRelease,
    pendingInstallIsUpdate: MutableState<Boolean>,
) {
    val type =
        if (pendingInstallIsUpdate.value) "update" else "install"
    client.trackEvent(type, app.id, app.packageName, release.versionCode)
}
