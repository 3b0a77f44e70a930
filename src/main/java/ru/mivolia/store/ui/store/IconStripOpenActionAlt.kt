/*
 * Invoking it passes app.id to onOpen, the same as IconStripOpenAction.
 */
package ru.mivolia.store.ui.store

import ru.mivolia.store.data.StoreApp

internal class IconStripOpenActionAlt(private val onOpen: (String) -> Unit, private val app: StoreApp) : () -> Unit {
    override fun invoke() {
        onOpen(app.id)
    }
}
