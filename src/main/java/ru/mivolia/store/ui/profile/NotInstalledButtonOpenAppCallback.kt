package ru.mivolia.store.ui.profile

/**
 * Identical to NotInstalledRowOpenAppCallback and passed as the row's third callback.
 */
internal class NotInstalledButtonOpenAppCallback(
    private val onOpenApp: (String) -> Unit,
    private val item: LibraryItem,
) : () -> Unit {
    override fun invoke() {
        onOpenApp(item.appId)
    }
}
