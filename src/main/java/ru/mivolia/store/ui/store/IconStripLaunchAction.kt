package ru.mivolia.store.ui.store

import android.content.Context
import ru.mivolia.store.data.StoreApp
import ru.mivolia.store.download.ApkInstaller

/**
 * Launches by packageName; the fallback page is opened by app id instead.
 */
internal class IconStripLaunchAction(private val context: Context, private val app: StoreApp, private val onOpen: (String) -> Unit) : () -> Unit {
    override fun invoke() {
        // Falls back to the app's store page when it cannot be launched.
        if (!ApkInstaller.openApp(context, app.packageName)) {
            onOpen(app.id)
        }
    }
}
