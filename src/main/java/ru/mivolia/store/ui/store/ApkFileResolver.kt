/*
 * Downloads an APK into dest and reports progress, from a resolved URL when downloadPath is
 * non-blank, otherwise by apkKey.
 */
package ru.mivolia.store.ui.store

import java.io.File
import ru.mivolia.store.data.ApiClient

internal suspend fun resolveApkFile(
    downloadPath: String?,
    api: ApiClient,
    dest: File,
    onProgress: (Long, Long) -> Unit,
    apkKey: String?,
): File =
    if (!downloadPath.isNullOrBlank()) {
        val url = api.resolveDownloadUrl(downloadPath)
            ?: error("Пустой URL APK")
        api.downloadApkFromUrl(url, dest, onProgress)
    } else {
        // Reached only for a null or blank downloadPath, so apkKey must be non-null here.
        api.downloadApk(apkKey!!, dest, onProgress)
    }
