/*
 * Keeps one persistent flag in private shared preferences telling whether the welcome was seen; it
 * reads false until marked.
 */
package ru.mivolia.store.data

import android.content.Context
import android.content.SharedPreferences

class WelcomePrefs(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isWelcomeSeen(): Boolean = prefs.getBoolean(KEY_SEEN, false)

    fun markWelcomeSeen() {
        // apply saves asynchronously, though later reads already see true.
        prefs.edit().putBoolean(KEY_SEEN, true).apply()
    }

    companion object {
        private const val PREFS = "mivolia_store_ui"
        private const val KEY_SEEN = "welcome_seen"
    }
}
