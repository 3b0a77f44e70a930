/*
 * Resolves installed version codes for package names off the main thread, and a second helper
 * reduces the result to the set of installed names.
 */
package ru.mivolia.store.download

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun installedVersionMap(
    context: Context,
    packageNames: Collection<String>,
): Map<String, Long> = withContext(Dispatchers.IO) {
    val app = context.applicationContext
    packageNames.asSequence()
        .filter { it.isNotBlank() }
        .distinct()
        .mapNotNull { pkg ->
            ApkInstaller.installedVersionCode(app, pkg)?.let { pkg to it }
        }
        .toMap()
}

suspend fun installedPackageSet(
    context: Context,
    packageNames: Collection<String>,
): Set<String> = installedVersionMap(context, packageNames).keys
