package ru.mivolia.store.data

import android.webkit.CookieManager

object StoreCookies {
    private const val STORE_HOST = "https://appcatalog.example"
    const val USER_COOKIE = "mivolia_store_user"

    fun enable(webViewAcceptThirdParty: (Boolean) -> Unit = {}) {
        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        // The callback gets true because third-party acceptance is set per WebView, which this
        // object does not hold.
        webViewAcceptThirdParty(true)
    }

    /** Removes every cookie from the shared WebView cookie jar. */
    fun clearAll() {
        val cm = CookieManager.getInstance()
        // With a null callback the removal gives no completion notice; flush then persists the
        // jar.
        cm.removeAllCookies(null)
        cm.flush()
    }

    /**
     * Cookie header for the store host only.
     * Returns null if the user cookie is missing (do not send other cookies from the shared jar).
     */
    fun snapshotStoreCookieHeader(): String? {
        val cm = CookieManager.getInstance()
        cm.flush()
        val raw = cm.getCookie(STORE_HOST)?.trim().orEmpty()
        if (raw.isBlank()) return null
        if (!raw.contains(USER_COOKIE)) return null
        return raw
    }

    /**
     * True only when a non-blank store header contains USER_COOKIE.
     */
    fun hasStoreUserCookie(): Boolean = !snapshotStoreCookieHeader().isNullOrBlank()
}
