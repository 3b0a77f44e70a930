package ru.mivolia.store.ui.store

import ru.mivolia.store.data.StoreApp

/**
 * Passes the captured app's id to onOpen on every call.
 */
internal class PosterOpenAction(private val onOpen: (String) -> kotlin.Unit, private val app: StoreApp) : (() -> kotlin.Unit) {
    public override fun invoke() {
        onOpen(app.id)
    }
}
