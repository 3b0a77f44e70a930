package ru.mivolia.store.ui.profile

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.mivolia.store.data.ApiClient

/**
 * Renders one row per index, and unlike LibraryItemsContent4 the launch action checks
 * item.installed first.
 */
internal class LibraryItemsContent12(private val items: List<LibraryItem>, private val api: ApiClient, private val onOpenApp: (String) -> Unit, private val context: Context) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Each call builds fresh callbacks bound to this item.
        val item = items[index]
        // The middle action launches installed apps and falls back to the app page otherwise
        LibraryAppRow(api, item, OpenAppCallback10a(onOpenApp, item), LaunchAppCallback10(item, context, onOpenApp), OpenAppCallback10b(onOpenApp, item))
    }
}
