package ru.mivolia.store.push

import android.util.Log
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.mivolia.store.data.ApiClient

// Регистрация FCM-токена на бэкенде. Защищена локальным mutex-ом, чтобы параллельные
// вызовы sync не дублировали один сетевой запрос.
class PushRegistrar(
    private val api: ApiClient,
    private val store: PushTokenStore
) {
    private val mutex = Mutex()

    /**
     * Свести регистрацию с бэком. Тихо проглатывает ошибки регистрации.
     * Возвращает флаг успеха.
     */
    suspend fun sync(force: Boolean = false): Boolean = mutex.withLock {
        // Null when Firebase returned no token; nothing is sent then.
        val token = store.refresh() ?: return@withLock false
        // A token that is already registered skips the network and counts as success; force
        // re-sends it.
        if (!force && token == store.lastRegisteredToken()) return@withLock true
        runCatching {
            api.registerPush(token)
            // Marked only after registerPush succeeds, so after a failed call the next sync
            // retries.
            store.markRegistered(token)
            true
        }.onFailure { Log.w(TAG, "registerPush failed: ${it.message}") }.getOrDefault(false)
    }

    /** Новый токен от FCM - обновляем локальный + регистрируем на бэке. */
    suspend fun onNewToken(token: String) {
        store.saveToken(token)
        runCatching {
            api.registerPush(token)
            store.markRegistered(token)
        }.onFailure { Log.w(TAG, "onNewToken register failed: ${it.message}") }
    }

    /** Снять регистрацию на бэке и сбросить локальную отметку о ней. */
    suspend fun unregister() {
        val token = store.token()
        if (token != null) runCatching { api.unregisterPush(token) }
            .onFailure { Log.w(TAG, "unregisterPush failed: ${it.message}") }
        // Cleared even when unregisterPush fails, so the next sync registers the token again.
        store.clearRegistration()
    }

    companion object { private const val TAG = "StorePushRegistrar" }
}
