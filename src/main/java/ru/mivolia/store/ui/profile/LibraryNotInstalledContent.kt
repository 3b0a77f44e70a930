package ru.mivolia.store.ui.profile

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.mivolia.store.data.ApiClient

/**
 * Renders one row per index, and unlike LibraryUpdatesContent the launch action checks
 * item.installed first.
 */
internal class LibraryNotInstalledContent(private val items: List<LibraryItem>, private val api: ApiClient, private val onOpenApp: (String) -> Unit, private val context: Context) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Each call builds fresh callbacks bound to this item.
        val item = items[index]
        // The middle action launches installed apps and falls back to the app page otherwise
        LibraryAppRow(api, item, NotInstalledRowOpenAppCallback(onOpenApp, item), NotInstalledLaunchAppCallback(item, context, onOpenApp), NotInstalledButtonOpenAppCallback(onOpenApp, item))
    }
}
