package ru.mivolia.store.ui.profile

/**
 * Same as OpenAppCallback7a, forwarding item.appId to onOpenApp and nothing else.
 */
internal class OpenAppCallback7b(
    private val onOpenApp: (String) -> Unit,
    private val item: LibraryItem,
) : () -> Unit {
    override fun invoke() {
        onOpenApp(item.appId)
    }
}
