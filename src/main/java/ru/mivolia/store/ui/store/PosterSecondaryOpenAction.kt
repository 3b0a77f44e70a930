/*
 * Second click handler with the same behavior: it passes app.id to onOpen.
 */
package ru.mivolia.store.ui.store

import ru.mivolia.store.data.StoreApp

internal class PosterSecondaryOpenAction(private val onOpen: (String) -> Unit, private val app: StoreApp) : () -> Unit {
    override fun invoke() {
        onOpen(app.id)
    }
}
