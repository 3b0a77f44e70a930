/*
 * Launches the item's app by package name via ApkInstaller.openApp, showing a short toast when
 * that returns false.
 */
package ru.mivolia.store.ui.profile

import android.content.Context
import android.widget.Toast
import ru.mivolia.store.download.ApkInstaller

internal class InstalledLaunchAppCallback(
    private val context: Context,
    private val item: LibraryItem,
) : () -> Unit {
    override fun invoke() {
        val launched = ApkInstaller.openApp(context, item.packageName)
        // On false the toast is the only feedback; nothing is retried.
        if (!launched) {
            Toast.makeText(
                context,
                "Не удалось открыть",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
