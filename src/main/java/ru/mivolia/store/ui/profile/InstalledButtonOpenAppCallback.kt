package ru.mivolia.store.ui.profile

/**
 * Same as InstalledRowOpenAppCallback, forwarding item.appId to onOpenApp and nothing else.
 */
internal class InstalledButtonOpenAppCallback(
    private val onOpenApp: (String) -> Unit,
    private val item: LibraryItem,
) : () -> Unit {
    override fun invoke() {
        onOpenApp(item.appId)
    }
}
