package ru.mivolia.store.ui.profile

/**
 * Identical to UpdatesRowOpenAppCallback and passed as the row's third callback.
 */
internal class UpdatesButtonOpenAppCallback(
    private val onOpenApp: (String) -> Unit,
    private val item: LibraryItem,
) : () -> Unit {
    override fun invoke() {
        onOpenApp(item.appId)
    }
}
