/*
 * Handles a row's launch action by checking item.installed. An installed item is opened by package
 * name, with a toast if ApkInstaller.openApp returns false. Otherwise appId goes to onOpenApp.
 */
package ru.mivolia.store.ui.profile

import android.content.Context
import android.widget.Toast
import ru.mivolia.store.download.ApkInstaller

internal class NotInstalledLaunchAppCallback(
    private val item: LibraryItem,
    private val context: Context,
    private val onOpenApp: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // This flag alone picks the branch, so packageName is used only when it is true.
        if (item.installed) {
            val launched = ApkInstaller.openApp(context, item.packageName)
            if (!launched) {
                Toast.makeText(
                    context,
                    "Не удалось открыть",
                    Toast.LENGTH_SHORT
                ).show()
            }
        } else {
            onOpenApp(item.appId)
        }
    }
}
