/*
 * Supplies the per-index content of a lazy list of installed library apps: each call looks up the
 * item at that index and builds a LibraryAppRow wired to three callback objects.
 */
package ru.mivolia.store.ui.profile

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.mivolia.store.data.ApiClient

internal class LibraryInstalledContent(
    private val items: List<LibraryItem>,
    private val api: ApiClient,
    private val onOpenApp: (String) -> Unit,
    private val context: Context
) {
    // Renders one library row; the row callbacks are remembered per item.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int): Unit = run {
        // Index must lie within items; the lazy list passes indices below the count it was given.
        val item = items[index]
        LibraryAppRow(
            api = api,
            item = item,
            onClick = remember(onOpenApp, item) {
                // Keyed on callback and item, so the object is rebuilt only when either changes.
                InstalledRowOpenAppCallback(
                    onOpenApp = onOpenApp,
                    item = item
                )
            },
            onLaunch = remember(context, item) { InstalledLaunchAppCallback(context, item) },
            onOpen = remember(onOpenApp, item) { InstalledButtonOpenAppCallback(onOpenApp, item) }
        )
    }
}
