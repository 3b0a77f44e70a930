/*
 * Keeps the device's FCM token and the last token the backend accepted in private
 * SharedPreferences, so callers can compare the two and skip repeat registration. refresh pulls a
 * fresh token from FirebaseMessaging and saves it. markRegistered writes both keys in one edit,
 * while clearRegistration drops only the registered marker and keeps the saved token.
 */
package ru.mivolia.store.push

import android.content.Context
import android.content.SharedPreferences
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.tasks.await

// Текущий FCM-токен устройства и последний токен, зарегистрированный на бэке.
class PushTokenStore(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(
        "mivolia_store_push", Context.MODE_PRIVATE
    )

    /**
     * Blank stored strings count as absent, the same as in lastRegisteredToken.
     */
    fun token(): String? = prefs.getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() }

    fun lastRegisteredToken(): String? =
        prefs.getString(KEY_REGISTERED_TOKEN, null)?.takeIf { it.isNotBlank() }

    fun saveToken(token: String) {
        prefs.edit().putString(KEY_TOKEN, token).apply()
    }

    fun markRegistered(token: String) {
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_REGISTERED_TOKEN, token)
            .apply()
    }

    fun clearRegistration() {
        prefs.edit().remove(KEY_REGISTERED_TOKEN).apply()
    }

    /** Принудительно поднимает актуальный токен через FirebaseMessaging (может вернуть null). */
    suspend fun refresh(): String? {
        // Any Firebase failure becomes null instead of throwing, and a blank token is returned but
        // never saved.
        val fresh = runCatching { FirebaseMessaging.getInstance().token.await() }.getOrNull()
        if (!fresh.isNullOrBlank()) saveToken(fresh)
        return fresh
    }

    private companion object {
        const val KEY_TOKEN = "fcmToken"
        const val KEY_REGISTERED_TOKEN = "registeredToken"
    }
}
