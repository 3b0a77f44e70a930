/*
 * Builds one search result row per index, marking the app installed when its package name is in
 * the installed set. It passes two remembered handlers to SearchAppRow: a click handler and a
 * launch handler.
 */
package ru.mivolia.store.ui.store

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.mivolia.store.data.ApiClient
import ru.mivolia.store.data.StoreApp
import ru.mivolia.store.download.ApkInstaller

// Item content of the search results list: one row per app, with remembered open/launch handlers.
class SearchScreenItemContent(private val items: List<StoreApp>, private val api: ApiClient, private val installed: Set<String>, private val onOpenApp: (String) -> Unit, private val context: Context) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Installed status is matched by package name, while both handlers navigate by app id.
        val isInstalled = installed.contains(item.packageName)
        // Keyed only on the callback and the item, so an unchanged row keeps the same handler
        // across recompositions.
        val onClick = remember(onOpenApp, item) {
            {
                onOpenApp(item.id)
            }
        }
        val onLaunch = remember(context, item, onOpenApp) {
            {
                // When openApp reports failure by returning false, the handler falls back to
                // onOpenApp with the app id, the same path as a plain click.
                if (!ApkInstaller.openApp(context, item.packageName)) {
                    onOpenApp(item.id)
                }
            }
        }
        SearchAppRow(
            api,
            item,
            isInstalled,
            onClick,
            onLaunch,
        )
    }
}
