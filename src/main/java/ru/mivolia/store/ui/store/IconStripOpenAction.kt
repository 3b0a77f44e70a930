/*
 * Click action that passes the stored app's id to onOpen when invoked.
 */
package ru.mivolia.store.ui.store

import ru.mivolia.store.data.StoreApp

internal class IconStripOpenAction(private val onOpen: (String) -> Unit, private val app: StoreApp) : () -> Unit {
    override fun invoke() {
        onOpen(app.id)
    }
}
