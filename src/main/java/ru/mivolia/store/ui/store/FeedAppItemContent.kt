/*
 * Draws one app row of a lazy feed. The index picks an app from items. FeedAppRow gets the client,
 * whether the app's package is in installed, a tap handler that opens the app page by id, and an
 * action that launches the app.
 */
package ru.mivolia.store.ui.store

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.mivolia.store.data.ApiClient
import ru.mivolia.store.data.StoreApp
import ru.mivolia.store.download.ApkInstaller

internal class FeedAppItemContent(
    private val items: List<StoreApp>,
    private val api: ApiClient,
    private val installed: Set<String>,
    private val onOpenApp: (String) -> Unit,
    private val context: Context,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws IndexOutOfBoundsException when index is outside items.
        val app = items[index]
        // The installed check uses packageName while onOpenApp receives id, so the two callbacks
        // key the app differently.
        FeedAppRow(
            client = api,
            app = app,
            installed = installed.contains(app.packageName),
            onOpen = { onOpenApp(app.id) },
            onAction = {
                // Falls back to the app page when the app cannot be launched
                if (!ApkInstaller.openApp(context, app.packageName)) {
                    onOpenApp(app.id)
                }
            },
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
        )
    }
}
