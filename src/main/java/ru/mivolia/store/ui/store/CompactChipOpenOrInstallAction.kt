/*
 * Tries to launch the app by its package name. When ApkInstaller.openApp returns false, it passes
 * the app's id to onOpen instead.
 */
package ru.mivolia.store.ui.store

import android.content.Context
import ru.mivolia.store.data.StoreApp
import ru.mivolia.store.download.ApkInstaller

internal class CompactChipOpenOrInstallAction(
    private val context: Context,
    private val app: StoreApp,
    private val onOpen: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (!ApkInstaller.openApp(context, app.packageName)) {
            onOpen(app.id)
        }
    }
}
