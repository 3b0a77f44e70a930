package ru.mivolia.store.ui.store

import android.content.Context
import ru.mivolia.store.download.ApkInstaller

/** Версия установленного приложения. */
internal suspend fun loadInstalledVersionCode(context: Context, packageName: String): Long? =
    ApkInstaller.installedVersionCode(context, packageName)
