/*
 * Downloads an update APK into dest, preferring downloadPath over apkKey, and returns the file
 * ApiClient produces.
 */
package ru.mivolia.store.ui.store

import java.io.File
import ru.mivolia.store.data.ApiClient

internal suspend fun downloadUpdateFile(
    downloadPath: String?,
    api: ApiClient,
    dest: File,
    onProgress: (Long, Long) -> Unit,
    apkKey: String?,
): File {
    if (!downloadPath.isNullOrBlank()) {
        val url =
            api.resolveDownloadUrl(downloadPath)
                ?: error("Пустой URL APK")
        return api.downloadApkFromUrl(url, dest, onProgress)
    }
    return api.downloadApk(apkKey!!, dest, onProgress)
}
