package ru.mivolia.store.ui.store

import ru.mivolia.store.data.StoreApp

/**
 * Returns null for every app, so all items report one shared content type.
 */
object IconStripNoContentType : Function1<StoreApp, Void?> {
    override fun invoke(
        it: StoreApp,
    ): Void? = null
}
