/*
 * Click handler that first tries ApkInstaller.openApp with the app's package name. If that returns
 * false, it calls onOpen with the app id instead.
 */
package ru.mivolia.store.ui.store

import android.content.Context

import ru.mivolia.store.data.StoreApp
import ru.mivolia.store.download.ApkInstaller

internal class PosterLaunchOrOpenAction(private val context: Context, private val app: StoreApp, private val onOpen: (String) -> Unit) : () -> Unit {
    override fun invoke() {
        if (!ApkInstaller.openApp(context, app.packageName)) onOpen(app.id)
    }
}
