/*
 * Pairs an update record with its app, which may be absent.
 */
package ru.mivolia.store.ui.profile

import ru.mivolia.store.data.StoreApp
import ru.mivolia.store.data.StoreUpdateInfo

internal data class ProfileUpdatePreview(
    val update: StoreUpdateInfo,
    val app: StoreApp?
)
