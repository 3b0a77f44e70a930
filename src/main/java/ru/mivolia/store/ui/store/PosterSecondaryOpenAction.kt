package ru.mivolia.store.ui.store

import ru.mivolia.store.data.StoreApp

/**
 * Same effect as PosterOpenAction: passes the app id to onOpen.
 */
internal class PosterSecondaryOpenAction(private val onOpen: (String) -> kotlin.Unit, private val app: StoreApp) : (() -> kotlin.Unit) {
    public override fun invoke() {
        onOpen(app.id)
    }
}
