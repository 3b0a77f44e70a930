/*
 * Keeps one random UUID per install in private preferences, generating it on first read and
 * reusing it afterwards.
 */
package ru.mivolia.store.data

import android.content.Context
import java.util.UUID

class DeviceIdStore(context: Context) {
    private val prefs = context.getSharedPreferences("mivolia_store_device", Context.MODE_PRIVATE)

    val deviceId: String by lazy {
        // A stored blank value counts as missing and gets replaced.
        prefs.getString(KEY, null)?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY, it).apply()
        }
    }

    companion object {
        private const val KEY = "device_id"
    }
}
