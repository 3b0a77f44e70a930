package ru.mivolia.store.ui.profile

/**
 * Identical to OpenAppCallback4a and passed as the row's third callback.
 */
internal class OpenAppCallback4b(
    private val onOpenApp: (String) -> Unit,
    private val item: LibraryItem,
) : () -> Unit {
    override fun invoke() {
        onOpenApp(item.appId)
    }
}
