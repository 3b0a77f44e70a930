package ru.mivolia.store.ui.profile

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.mivolia.store.data.ApiClient

internal class LibraryUpdatesContent(private val items: List<LibraryItem>, private val api: ApiClient, private val onOpenApp: (String) -> Unit, private val context: Context) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // Launching here ignores item.installed, unlike LibraryNotInstalledContent, while scope goes
        // unused.
        LibraryAppRow(api, item, UpdatesRowOpenAppCallback(onOpenApp, item), UpdatesLaunchAppCallback(context, item), UpdatesButtonOpenAppCallback(onOpenApp, item))
    }
}
