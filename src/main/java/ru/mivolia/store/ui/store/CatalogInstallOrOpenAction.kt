/*
 * Tries to launch the app's package through ApkInstaller and, only if that returns false, passes
 * the app id to onOpenApp.
 */
package ru.mivolia.store.ui.store

import android.content.Context
import ru.mivolia.store.data.StoreApp
import ru.mivolia.store.download.ApkInstaller

internal class CatalogInstallOrOpenAction(
    private val context: Context,
    private val app: StoreApp,
    private val onOpenApp: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        val launched = ApkInstaller.openApp(context, app.packageName)
        if (!launched) onOpenApp(app.id)
    }
}
