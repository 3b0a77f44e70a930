package ru.mivolia.store.util

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * Возвращает обработчик `(current, total) -> Unit`, который пересчитывает прогресс
 * в долю от 0 до 1 и передаёт её в [onProgress] на главном потоке не чаще, чем раз
 * в [intervalMs] мс.
 *
 * Вызовы с `total <= 0` игнорируются.
 */
fun throttledMainProgress(
    intervalMs: Long = 50L,
    onProgress: (Float) -> Unit,
): (bytes: Long, contentLength: Long) -> Unit {
    val handler = Handler(Looper.getMainLooper())
    var lastPostMs = 0L

    return { current, total ->
        if (total > 0L) {
            // uptimeMillis is monotonic, so wall-clock changes cannot stall or burst updates.
            val now = SystemClock.uptimeMillis()

            // Завершение доставляется всегда, независимо от интервала.
            if (now - lastPostMs >= intervalMs || current >= total) {
                lastPostMs = now
                // 512 of 2048 bytes gives 0.25, and current above total is clamped to 1.
                val progress = (current.toFloat() / total).coerceIn(0f, 1f)
                // onProgress вызывается на главном потоке.
                handler.post { onProgress(progress) }
            }
        }
    }
}
