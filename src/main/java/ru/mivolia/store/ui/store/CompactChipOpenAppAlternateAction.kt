/*
 * Passes the app's id to onOpen when invoked, just as CompactChipOpenAppAction does.
 */
package ru.mivolia.store.ui.store

import ru.mivolia.store.data.StoreApp

internal class CompactChipOpenAppAlternateAction(
    private val onOpen: (String) -> Unit,
    private val app: StoreApp,
) : () -> Unit {
    override fun invoke() {
        onOpen(app.id)
    }
}
