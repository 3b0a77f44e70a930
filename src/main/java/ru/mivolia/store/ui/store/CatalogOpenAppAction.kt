/*
 * When invoked, forwards the app's id to onOpenApp and does nothing else.
 */
package ru.mivolia.store.ui.store

import ru.mivolia.store.data.StoreApp

internal class CatalogOpenAppAction(
    private val onOpenApp: (String) -> Unit,
    private val app: StoreApp
) : () -> Unit {
    override fun invoke() = onOpenApp(app.id)
}
