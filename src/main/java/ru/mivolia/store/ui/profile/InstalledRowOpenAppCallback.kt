/*
 * When invoked, passes the bound item's appId to onOpenApp and nothing else.
 */
package ru.mivolia.store.ui.profile

internal class InstalledRowOpenAppCallback(
    private val onOpenApp: (String) -> Unit,
    private val item: LibraryItem,
) : () -> Unit {
    override fun invoke() {
        onOpenApp(item.appId)
    }
}
