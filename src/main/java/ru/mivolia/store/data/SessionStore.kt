/*
 * Keeps the signed-in store session in encrypted shared preferences and mirrors it in a StateFlow
 * for observers. The preferences are opened lazily on the first call that needs them, and that
 * first open also loads any saved session into the flow; until then the flow holds null. Saving,
 * profile updates and clearing each write the preferences with apply, which is asynchronous, and
 * then set the flow, so observers may see a new value before it reaches disk.
 */
package ru.mivolia.store.data

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class SessionStore(context: Context) {
    /** Application context, не Activity. */
    private val appContext = context.applicationContext

    /**
     * Holds null both before the preferences are first opened and when no cookie is stored.
     */
    private val mutable = MutableStateFlow<Session?>(null)
    val session: StateFlow<Session?> = mutable

    /** EncryptedSharedPreferences открываем ЛЕНИВО при первом обращении, не в конструкторе. */
    @Volatile private var prefsRef: android.content.SharedPreferences? = null

    /** Заранее открывает шифрованные prefs и загружает [session]. Идемпотентно. */
    fun warmUp() { prefs() }

    /**
     * Double-checked lazy open: the volatile read skips the lock once the preferences are set, and
     * the repeated check inside the lock means concurrent first callers create them only once.
     */
    private fun prefs(): android.content.SharedPreferences {
        prefsRef?.let { return it }
        return synchronized(this) {
            prefsRef ?: EncryptedSharedPreferences.create(
                appContext,
                "mivolia_store_session",
                MasterKey.Builder(appContext).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            ).also { prefsRef = it; mutable.value = read(it) }
        }
    }

    /**
     * A session exists only when a non-blank cookie is stored; missing profile fields become empty
     * strings.
     */
    private fun read(prefs: android.content.SharedPreferences): Session? {
        val cookie = prefs.getString(KEY_STORE_COOKIE, null)?.takeIf { it.isNotBlank() }
        if (cookie != null) {
            return Session(
                cookie = cookie,
                username = prefs.getString(KEY_USERNAME, "") ?: "",
                email = prefs.getString(KEY_EMAIL, "") ?: "",
                displayName = prefs.getString(KEY_DISPLAY_NAME, "") ?: "",
            )
        }
        // No store cookie but a legacy token is present: clear the old values.
        if (prefs.contains(KEY_LEGACY_TOKEN)) {
            // This removes every key in the file, not only the legacy ones.
            prefs.edit().clear().apply()
        }
        return null
    }

    fun saveStoreSession(
        cookie: String,
        displayName: String = "",
        email: String = "",
        username: String = "",
    ) {
        val session = Session(
            cookie = cookie.trim(),
            username = username.ifBlank { displayName.ifBlank { email.substringBefore("@") } },
            email = email,
            displayName = displayName.ifBlank { username },
        )
        // Legacy keys are removed in the same edit that writes the new values.
        prefs().edit()
            .remove(KEY_LEGACY_TOKEN)
            .remove(KEY_LEGACY_AUTH_SERVER)
            .putString(KEY_STORE_COOKIE, session.cookie)
            .putString(KEY_USERNAME, session.username)
            .putString(KEY_EMAIL, session.email)
            .putString(KEY_DISPLAY_NAME, session.displayName)
            .apply()
        mutable.value = session
    }

    /** Местный patch локальной сессии; пустые значения оставляют текущие. */
    fun updateProfile(displayName: String? = null, email: String? = null, username: String? = null) {
        // This reads the flow, so before the preferences are opened a stored session is not seen
        // and nothing is patched.
        val current = mutable.value ?: return
        val next = current.copy(
            displayName = displayName?.takeIf { it.isNotBlank() } ?: current.displayName,
            email = email?.takeIf { it.isNotBlank() } ?: current.email,
            username = username?.takeIf { it.isNotBlank() } ?: current.username,
        )
        prefs().edit()
            .putString(KEY_DISPLAY_NAME, next.displayName)
            .putString(KEY_EMAIL, next.email)
            .putString(KEY_USERNAME, next.username)
            .apply()
        mutable.value = next
    }

    fun clear() {
        prefs().edit().clear().apply()
        mutable.value = null
    }

    /**
     * Key names in the encrypted file; "token" and "authServer" are only checked or removed, never
     * written.
     */
    private companion object {
        const val KEY_STORE_COOKIE = "storeCookie"
        const val KEY_USERNAME = "username"
        const val KEY_EMAIL = "email"
        const val KEY_DISPLAY_NAME = "displayName"
        const val KEY_LEGACY_TOKEN = "token"
        const val KEY_LEGACY_AUTH_SERVER = "authServer"
    }
}
