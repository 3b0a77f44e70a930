/*
 * When invoked, opens the app page by passing the app's id to onOpen.
 */
package ru.mivolia.store.ui.store

import ru.mivolia.store.data.StoreApp

internal class CompactChipOpenAppAction(
    private val onOpen: (String) -> Unit,
    private val app: StoreApp,
) : () -> Unit {
    override fun invoke() {
        onOpen(app.id)
    }
}
