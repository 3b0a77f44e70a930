/*
 * Wraps the store's HTTP API: each public method builds a URL from storeBase, sends the request
 * with OkHttp on the IO dispatcher and decodes the JSON reply with one shared lenient Json
 * instance. Session state lives in SessionStore. Methods that need a login read its cookie and
 * either send it as a Cookie header or fail early, so completeStoreLogin must succeed before those
 * calls work. Non-2xx replies become ApiException through parseError. A short-timeout client
 * serves API calls and a long-read client serves APK downloads, while two volatile fields cache
 * the first catalog page and the catalog total.
 */
package ru.mivolia.store.data

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * storeBase may end with a slash; every URL builder trims trailing slashes before appending paths,
 * so both forms produce the same URLs.
 */
class ApiClient(
    private val sessions: SessionStore,
    private val deviceIds: DeviceIdStore,
    private val storeBase: String = "https://store.example",
) {

    /**
     * Client for ordinary API calls. retryOnConnectionFailure lets OkHttp retry certain connection
     * failures on its own, on top of the explicit retry loop in postEvents.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Separate client for APK downloads, with a ten-minute read timeout. The timeout bounds the
     * wait between reads, so a slow but steady stream of a large file is not cut off.
     */
    private val downloadHttp = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.MINUTES)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Unknown keys are skipped and lenient syntax is accepted. coerceInputValues makes nulls or
     * unknown enum values fall back to field defaults, so extra or changed server fields do not
     * break decoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    /**
     * Read from DeviceIdStore on every access rather than stored in this class.
     */
    val deviceId: String get() = deviceIds.deviceId

    /**
     * Builds base/api/file?key=<key>, and addQueryParameter percent-encodes the key. Null or blank
     * keys give null. toHttpUrl throws IllegalArgumentException if storeBase is not a valid
     * http(s) URL.
     */
    fun fileUrl(key: String?): String? {
        if (key.isNullOrBlank()) return null
        return storeBase.trimEnd('/').toHttpUrl().newBuilder()
            .addPathSegments("api/file")
            .addQueryParameter("key", key)
            .build()
            .toString()
    }

    /**
     * Absolute http(s) values pass through unchanged, and root-relative paths are appended to the
     * trimmed base, so /img/a.png becomes base + /img/a.png. Anything else is treated as a file
     * key for fileUrl. The input is trimmed first.
     */
    fun mediaUrl(urlOrKey: String?): String? {
        if (urlOrKey.isNullOrBlank()) return null
        val value = urlOrKey.trim()
        return when {
            value.startsWith("http://") || value.startsWith("https://") -> value
            value.startsWith("/") -> storeBase.trimEnd('/') + value
            else -> fileUrl(value)
        }
    }

    /**
     * Для внешних и RuStore ссылок сервер умеет проксировать загрузку.
     */
    fun resolveDownloadUrl(pathOrUrl: String?, preferProxy: Boolean = true): String? {
        if (pathOrUrl.isNullOrBlank()) return null
        // Same three cases as mediaUrl, but without trimming. A bare key returns early through
        // fileUrl and never receives the proxy flag.
        val url = when {
            pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://") -> pathOrUrl
            pathOrUrl.startsWith("/") -> storeBase.trimEnd('/') + pathOrUrl
            else -> return fileUrl(pathOrUrl)
        }
        if (!preferProxy) return url
        // Only the external and RuStore download endpoints get proxy=1. setQueryParameter replaces
        // an existing proxy value rather than adding a second one. If the URL cannot be parsed,
        // getOrDefault returns it unmodified.
        return runCatching {
            val parsed = url.toHttpUrl()
            val path = parsed.encodedPath
            val needsProxy = path.contains("/api/store/external/download") ||
                path.contains("/api/store/rustore/download")
            if (!needsProxy) {
                url
            } else {
                parsed.newBuilder()
                    .setQueryParameter("proxy", "1")
                    .build()
                    .toString()
            }
        }.getOrDefault(url)
    }

    /**
     * Builds base/api/store/apps/<appId>/<extra...>; for example, storeAppUrl("a", "reviews")
     * gives .../apps/a/reviews. addPathSegment encodes each segment, so a slash inside appId stays
     * inside one segment.
     */
    private fun storeAppUrl(appId: String, vararg extraSegments: String): String {
        val builder = storeBase.trimEnd('/').toHttpUrl().newBuilder()
            .addPathSegments("api/store/apps")
            .addPathSegment(appId)
        extraSegments.forEach { builder.addPathSegment(it) }
        return builder.build().toString()
    }

    /**
     * Adds the cookie only when one is stored and non-blank; otherwise the request goes out
     * without a session.
     */
    private fun Request.Builder.withStoreAuth(): Request.Builder {
        val cookie = sessions.session.value?.cookie
        if (!cookie.isNullOrBlank()) header("Cookie", cookie)
        return this
    }

    /**
     * Judged only by a non-blank stored cookie, with no server call. A session the server has
     * expired still counts as logged in here.
     */
    fun isLoggedIn(): Boolean = !sessions.session.value?.cookie.isNullOrBlank()

    /**
     * Сохраняет cookie сессии и подтверждает вход через /api/store/auth/me.
     */
    suspend fun completeStoreLogin(cookieHeader: String): StoreUser = withContext(Dispatchers.IO) {
        // The cookie is saved before verification because storeMe reads it back from the session
        // store. If the server does not confirm a user, the session is cleared again and a 401
        // ApiException is thrown.
        sessions.saveStoreSession(cookieHeader)
        val me = storeMe()
        val user = me.user
        if (!me.authenticated || user == null) {
            sessions.clear()
            throw ApiException(401, "Не удалось подтвердить вход через Example ID")
        }
        // The stored username falls back to the email's local part when displayName is blank, so
        // box@host gives box.
        sessions.updateProfile(
            displayName = user.displayName,
            email = user.email,
            username = user.displayName.ifBlank { user.email.substringBefore("@") },
        )
        user
    }

    suspend fun storeMe(): StoreAuthMeResponse = withContext(Dispatchers.IO) {
        // With no stored cookie, no request is made and authenticated=false is returned.
        val cookie = sessions.session.value?.cookie
            ?: return@withContext StoreAuthMeResponse(authenticated = false)
        val req = Request.Builder()
            .url("${storeBase.trimEnd('/')}/api/store/auth/me")
            .header("Accept", "application/json")
            .header("Cookie", cookie)
            .get()
            .build()
        http.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            // A 401 maps to authenticated=false instead of an exception, so callers can simply
            // test the flag. Other failures still throw through parseError.
            if (resp.code == 401) {
                return@withContext StoreAuthMeResponse(authenticated = false, error = "Unauthorized")
            }
            if (!resp.isSuccessful) throw parseError(resp.code, body)
            json.decodeFromString(body)
        }
    }

    /**
     * Unlike storeMe, both a missing cookie and a 401 throw. The 401 carries code "unauthorized"
     * so callers can tell an expired session apart from other errors.
     */
    suspend fun storeAccount(): StoreAccountResponse = withContext(Dispatchers.IO) {
        val cookie = sessions.session.value?.cookie
            ?: throw ApiException(401, "Войдите через Example ID")
        val req = Request.Builder()
            .url("${storeBase.trimEnd('/')}/api/store/account")
            .header("Accept", "application/json")
            .header("Cookie", cookie)
            .get()
            .build()
        http.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (resp.code == 401) throw ApiException(401, "Сессия витрины истекла", code = "unauthorized")
            if (!resp.isSuccessful) throw parseError(resp.code, body)
            json.decodeFromString(body)
        }
    }

    suspend fun addToLibrary(
        appId: String? = null,
        packageName: String? = null,
        versionCode: Int? = null,
        versionName: String? = null,
        source: String = "install",
    ): StoreLibraryEntry = withContext(Dispatchers.IO) {
        val cookie = sessions.session.value?.cookie
            ?: throw ApiException(401, "Нужен вход")
        // Optional fields are left out of the JSON when null or blank rather than sent as null.
        // source is always sent.
        val body = buildJsonObject {
            if (!appId.isNullOrBlank()) put("app_id", appId)
            if (!packageName.isNullOrBlank()) put("package_name", packageName)
            versionCode?.let { put("version_code", it) }
            if (!versionName.isNullOrBlank()) put("version_name", versionName)
            put("source", source)
        }.toString()
        val req = Request.Builder()
            .url("${storeBase.trimEnd('/')}/api/store/account/library")
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .header("Cookie", cookie)
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        http.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw parseError(resp.code, text)
            // Only the entry part of the write response is returned.
            json.decodeFromString<StoreLibraryWriteResponse>(text).entry
        }
    }

    /**
     * Refreshes the profile for the current session without saving a new cookie. Blank names are
     * stored as null. The returned username prefers displayName and falls back to the full email,
     * while the stored username falls back to the email's local part.
     */
    suspend fun me(): UserInfo = withContext(Dispatchers.IO) {
        val response = storeMe()
        val user = response.user
        if (!response.authenticated || user == null) {
            throw ApiException(401, "Нет сессии")
        }
        val display = user.displayName.ifBlank { user.email.substringBefore("@") }
        sessions.updateProfile(
            displayName = user.displayName.ifBlank { null },
            email = user.email.ifBlank { null },
            username = display,
        )
        UserInfo(username = user.displayName.ifBlank { user.email }, email = user.email, displayName = user.displayName)
    }

    /**
     * The server logout is best effort: runCatching swallows network and HTTP errors, and the
     * response is closed unread. Local cookies and the session are cleared afterwards in every
     * case, even offline.
     */
    suspend fun logout() {
        val cookie = sessions.session.value?.cookie
        if (!cookie.isNullOrBlank()) {
            runCatching {
                withContext(Dispatchers.IO) {
                    http.newCall(
                        Request.Builder()
                            .url("${storeBase.trimEnd('/')}/api/store/auth/logout")
                            .header("Cookie", cookie)
                            .post(ByteArray(0).toRequestBody())
                            .build(),
                    ).execute().close()
                }
            }
        }
        StoreCookies.clearAll()
        sessions.clear()
    }

    suspend fun registerPush(token: String): StorePushDeviceResponse = withContext(Dispatchers.IO) {
        val body = buildJsonObject {
            put("token", token)
            put("device_id", deviceId)
            put("app_version", "1.6.6")
            put("platform", "android")
        }.toString()
        val text = postStore("${storeBase.trimEnd('/')}/api/store/notifications/devices", body, authed = true)
        // HTTP errors still throw from postStore. A successful reply that does not decode is
        // reported as ok=true.
        runCatching { json.decodeFromString<StorePushDeviceResponse>(text) }
            .getOrDefault(StorePushDeviceResponse(ok = true))
    }

    suspend fun unregisterPush(token: String) {
        // The token travels in a DELETE body. The reply text is ignored, and errors propagate from
        // deleteStore.
        withContext(Dispatchers.IO) {
            val body = buildJsonObject { put("token", token) }.toString()
            deleteStore("${storeBase.trimEnd('/')}/api/store/notifications/devices", body, authed = true)
        }
    }

    suspend fun listNotifications(
        unreadOnly: Boolean = false,
        limit: Int = 50,
        offset: Int = 0,
    ): StoreNotificationsResponse = withContext(Dispatchers.IO) {
        // limit is clamped to 1..100 and offset to at least 0, so limit 500 is sent as 100 and
        // offset -5 as 0. The unread flag is added only when requested.
        val url = storeBase.trimEnd('/').toHttpUrl().newBuilder()
            .addPathSegments("api/store/notifications")
            .addQueryParameter("device_id", deviceId)
            .addQueryParameter("limit", limit.coerceIn(1, 100).toString())
            .addQueryParameter("offset", offset.coerceAtLeast(0).toString())
            .apply { if (unreadOnly) addQueryParameter("unread", "1") }
            .build()
            .toString()
        val text = getStore(url, authed = true)
        json.decodeFromString(text)
    }

    suspend fun unreadNotificationsCount(): Long = withContext(Dispatchers.IO) {
        val url = storeBase.trimEnd('/').toHttpUrl().newBuilder()
            .addPathSegments("api/store/notifications/unread")
            .addQueryParameter("device_id", deviceId)
            .build()
            .toString()
        val text = getStore(url, authed = true)
        json.decodeFromString<StoreUnreadCountResponse>(text).unreadCount
    }

    suspend fun markNotificationsRead(
        ids: List<String>? = null,
        id: String? = null,
        all: Boolean = false,
    ): StoreMarkNotificationsResponse = withContext(Dispatchers.IO) {
        val body = buildJsonObject {
            put("device_id", deviceId)
            // Exactly one selector is sent, checked in the order all, ids, id. With none given,
            // the body falls back to all=true, so calling with no arguments asks to mark
            // everything read.
            when {
                all -> put("all", true)
                !ids.isNullOrEmpty() -> put("ids", buildJsonArray { ids.forEach { add(it) } })
                !id.isNullOrBlank() -> put("id", id)
                else -> put("all", true)
            }
        }.toString()
        val text = postStore("${storeBase.trimEnd('/')}/api/store/notifications", body, authed = true)
        json.decodeFromString(text)
    }

    // Короткий in-memory кэш первой страницы каталога (время создания и список), живёт 90 секунд.
    @Volatile private var homeCatalogCache: Pair<Long, List<StoreApp>>? = null
    @Volatile private var catalogTotalCache: Long? = null

    /**
     * Non-suspending read for instant display. Returns null when nothing is cached, the entry is
     * 90 seconds old or more, or the list is empty; otherwise returns at most limit items.
     */
    fun peekHomeCatalog(limit: Int = 120): List<StoreApp>? {
        val cached = homeCatalogCache ?: return null
        if (System.currentTimeMillis() - cached.first >= 90_000) return null
        if (cached.second.isEmpty()) return null
        return cached.second.take(limit)
    }

    suspend fun listApps(
        category: String = "all",
        query: String = "",
        source: String = "all",
        limit: Int = 60,
        offset: Int = 0,
        forceRefresh: Boolean = false,
    ): List<StoreApp> = withContext(Dispatchers.IO) {
        // Blank parameter values are dropped, so an empty query never reaches the URL.
        fun storeUrl(params: Map<String, String>): String {
            val builder = storeBase.trimEnd('/').toHttpUrl().newBuilder()
                .addPathSegments("api/store/apps")
            params.forEach { (name, value) ->
                if (value.isNotBlank()) {
                    builder.addQueryParameter(name, value)
                }
            }
            return builder.build().toString()
        }

        fun loadApps(params: Map<String, String>): List<StoreApp> {
            val request = Request.Builder()
                .url(storeUrl(params))
                .header("Accept", "application/json")
                .get()
                .build()
            http.newCall(request).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) throw parseError(resp.code, body)
                return json.decodeFromString<StoreAppsResponse>(body).apps
            }
        }

        // "all" for category or source means no filter and is left out. offset and limit are
        // always sent.
        val params = mutableMapOf<String, String>().apply {
            if (category.isNotBlank() && category != "all") put("category", category)
            if (query.isNotBlank()) put("q", query)
            if (source.isNotBlank() && source != "all") put("source", source)
            put("offset", offset.toString())
            put("limit", limit.toString())
        }

        // Only the unfiltered first page is cached: category all, blank query, source all and
        // offset 0. Any filter or later page always goes to the network. forceRefresh skips the
        // cache read, but the fresh result still replaces the cache.
        val firstPage = category == "all" && query.isBlank() && source == "all" && offset == 0
        if (firstPage && !forceRefresh) {
            homeCatalogCache?.let { cached ->
                if (System.currentTimeMillis() - cached.first < 90_000 && cached.second.isNotEmpty()) {
                    return@withContext cached.second.take(limit)
                }
            }
        }

        val result = loadApps(params)

        // Stores the whole fetched list with a new timestamp. An empty list is stored too, but
        // reads ignore it.
        if (firstPage) homeCatalogCache = System.currentTimeMillis() to result
        result
    }

    fun peekCatalogTotal(): Long? = catalogTotalCache

    /**
     * Returns the cached total when it is positive. Otherwise it requests a one-item page just to
     * read the totals, preferring catalog.total over the top-level total. The fallback is returned
     * when neither total is positive or when the request or decoding fails. Only a loaded positive
     * value is cached, so a failed attempt is retried on the next call.
     */
    suspend fun catalogTotal(fallback: Long = 39_000L): Long = withContext(Dispatchers.IO) {
        catalogTotalCache?.takeIf { it > 0 }?.let { return@withContext it }
        runCatching {
            val url = storeBase.trimEnd('/').toHttpUrl().newBuilder()
                .addPathSegments("api/store/apps")
                .addQueryParameter("limit", "1")
                .build()
            val text = getStore(url.toString(), authed = false)
            val response = json.decodeFromString<StoreAppsResponse>(text)
            val loaded = response.catalog?.total?.takeIf { it > 0 } ?: response.total?.takeIf { it > 0 }
            if (loaded != null) {
                catalogTotalCache = loaded
            }
            loaded ?: fallback
        }.getOrDefault(fallback)
    }

    /**
     * Sent without the session cookie.
     */
    suspend fun appDetail(id: String): StoreAppDetailResponse = withContext(Dispatchers.IO) {
        val text = getStore(storeAppUrl(id), authed = false)
        json.decodeFromString(StoreAppDetailResponse.serializer(), text)
    }

    suspend fun appStats(id: String): StoreStats = withContext(Dispatchers.IO) {
        val text = getStore(storeAppUrl(id, "stats"), authed = false)
        json.decodeFromString(StoreAppStatsResponse.serializer(), text).stats
    }

    suspend fun listReviews(
        appId: String,
        sort: String = "new",
        limit: Int = 20,
        offset: Int = 0,
    ): StoreReviewsResponse = withContext(Dispatchers.IO) {
        val url = storeBase.trimEnd('/').toHttpUrl().newBuilder()
            .addPathSegments("api/store/apps")
            .addPathSegment(appId)
            .addPathSegment("reviews")
            .addQueryParameter("sort", sort)
            .addQueryParameter("limit", limit.toString())
            .addQueryParameter("offset", offset.toString())
            .build()
            .toString()
        // authed=true attaches the cookie when one exists; without one, the request is still made
        // anonymously.
        val text = getStore(url, authed = true)
        json.decodeFromString(text)
    }

    suspend fun submitReview(
        appId: String,
        score: Int,
        body: String,
        title: String? = null,
        versionCode: Int? = null,
    ): StoreSubmitReviewResponse = withContext(Dispatchers.IO) {
        // A missing cookie fails before any request, with code "unauthorized".
        val cookie = sessions.session.value?.cookie
            ?: throw ApiException(401, "Войдите через Example ID", code = "unauthorized")
        // Body and title are trimmed, and a blank title or null versionCode is left out.
        val requestBody = buildJsonObject {
            put("score", score)
            put("body", body.trim())
            if (!title.isNullOrBlank()) put("title", title.trim())
            if (versionCode != null) put("version_code", versionCode)
        }.toString()
        val req = Request.Builder()
            .url(storeAppUrl(appId, "reviews"))
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .header("Cookie", cookie)
            .post(requestBody.toRequestBody("application/json".toMediaType()))
            .build()
        http.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw parseError(resp.code, text)
            json.decodeFromString(text)
        }
    }

    /**
     * Each pair is a package name and version code, sent as an object in the apps array. No cookie
     * is attached.
     */
    suspend fun checkUpdates(apps: List<Pair<String, Int>>): StoreUpdatesCheckResponse = withContext(Dispatchers.IO) {
        val body = buildJsonObject {
            put("apps", buildJsonArray {
                apps.forEach { (pkg, code) ->
                    add(buildJsonObject {
                        put("package_name", pkg)
                        put("version_code", code)
                    })
                }
            })
        }.toString()
        val req = Request.Builder()
            .url("${storeBase.trimEnd('/')}/api/store/notifications/updates")
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        http.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw parseError(resp.code, text)
            json.decodeFromString(text)
        }
    }

    suspend fun postEvents(events: List<StoreEvent>): StoreEventsResponse = withContext(Dispatchers.IO) {
        // An empty list returns ok=true without touching the network.
        if (events.isEmpty()) return@withContext StoreEventsResponse(ok = true)
        var lastError: Throwable? = null
        // Makes up to two attempts. Any throwable is caught, including an HTTP error raised by
        // parseError, and the loop waits 600 ms only after the first failure. After the second
        // failure, the last error is rethrown.
        for (attempt in 1..2) {
            try {
                val url = "${storeBase.trimEnd('/')}/api/store/events"
                val payload = buildJsonObject {
                    put("events", buildJsonArray {
                        events.forEach { ev ->
                            add(buildJsonObject {
                                put("type", ev.type)
                                if (!ev.app_id.isNullOrBlank()) put("app_id", ev.app_id)
                                if (!ev.package_name.isNullOrBlank()) put("package_name", ev.package_name)
                                if (ev.version_code != null) put("version_code", ev.version_code)
                                if (ev.score != null) put("score", ev.score)
                                if (!ev.device_id.isNullOrBlank()) put("device_id", ev.device_id)
                            })
                        }
                    })
                }.toString()
                val req = Request.Builder()
                    .url(url)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .post(payload.toRequestBody("application/json".toMediaType()))
                    .build()
                http.newCall(req).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) throw parseError(resp.code, text)
                    // A successful reply that does not decode is still reported as ok, with
                    // accepted equal to the number of events sent; for example, 3 events give
                    // accepted=3.
                    return@withContext runCatching { json.decodeFromString<StoreEventsResponse>(text) }
                        .getOrElse { StoreEventsResponse(ok = true, accepted = events.size) }
                }
            } catch (t: Throwable) {
                lastError = t
                if (attempt == 1) delay(600L)
            }
        }
        throw lastError ?: IllegalStateException("events failed")
    }

    suspend fun trackEvent(
        type: String,
        appId: String? = null,
        packageName: String? = null,
        versionCode: Int? = null,
        score: Int? = null,
        versionName: String? = null,
    ) {
        // Event failures are swallowed so tracking never breaks the caller. versionName is not
        // part of the event and is only passed on to addToLibrary.
        runCatching {
            postEvents(
                listOf(
                    StoreEvent(
                        type = type,
                        app_id = appId,
                        package_name = packageName,
                        version_code = versionCode,
                        score = score,
                        device_id = deviceId,
                    ),
                ),
            )
        }
        // Для вошедшего пользователя загрузка, установка и обновление добавляют приложение в библиотеку.
        if (!isLoggedIn()) return
        // Only download, install and update reach the library. update is sent as source update,
        // while download and install are both sent as install. Library errors are swallowed as
        // well.
        if (type !in setOf("download", "install", "update")) return
        runCatching {
            val source = if (type == "update") "update" else "install"
            addToLibrary(appId, packageName, versionCode, versionName, source)
        }
    }

    suspend fun downloadApk(
        key: String,
        dest: File,
        onProgress: (downloaded: Long, total: Long) -> Unit = { _, _ -> },
    ): File {
        // A blank key fails with IOException before any request is made.
        val url = fileUrl(key) ?: throw IOException("Пустой ключ APK")
        return downloadApkFromUrl(url, dest, onProgress)
    }

    /** Скачивание APK по готовому URL. */
    suspend fun downloadApkFromUrl(
        url: String,
        dest: File,
        onProgress: (downloaded: Long, total: Long) -> Unit = { _, _ -> },
    ): File = withContext(Dispatchers.IO) {
        // Uses the long-timeout client. The body is read as text only for non-2xx replies, to
        // build the ApiException.
        downloadHttp.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
            if (!resp.isSuccessful) {
                val text = resp.body?.string().orEmpty()
                throw parseError(resp.code, text)
            }
            val body = resp.body ?: throw IOException("Пустой ответ загрузки")
            // total is -1 when the server gives no positive Content-Length, so onProgress
            // receivers must handle an unknown size.
            val total = body.contentLength().takeIf { it > 0 } ?: -1L
            // Parent directories are created first, and an existing file at dest is overwritten.
            dest.parentFile?.mkdirs()
            dest.outputStream().use { out ->
                val buffer = ByteArray(64 * 1024)
                var read = 0L
                body.byteStream().use { input ->
                    while (true) {
                        val n = input.read(buffer)
                        if (n == -1) break
                        out.write(buffer, 0, n)
                        read += n
                        onProgress(read, total)
                    }
                }
            }
        }
        dest
    }

    /** GET к Store API; при authed добавляет cookie сессии. */
    private fun getStore(url: String, authed: Boolean = false): String {
        val req = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .get()
            .apply { if (authed) withStoreAuth() }
            .build()
        http.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw parseError(resp.code, body)
            return body
        }
    }

    /**
     * Same pattern as getStore, but POSTs the JSON body with an explicit utf-8 charset.
     */
    private fun postStore(url: String, jsonBody: String, authed: Boolean = false): String {
        val req = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .post(jsonBody.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .apply { if (authed) withStoreAuth() }
            .build()
        http.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw parseError(resp.code, body)
            return body
        }
    }

    /**
     * DELETE with a JSON body; the same read-then-check pattern as getStore.
     */
    private fun deleteStore(url: String, jsonBody: String, authed: Boolean = false): String {
        val req = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .delete(jsonBody.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .apply { if (authed) withStoreAuth() }
            .build()
        http.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw parseError(resp.code, body)
            return body
        }
    }

    /**
     * Uses the error field when the body is a JSON object that has one, and that message is not
     * truncated. Otherwise it uses the raw body, or a generic message with the status when the
     * body is blank, cut to 180 characters; a 500 with an empty body gives that message with 500.
     * A code field is passed along when present.
     */
    private fun parseError(status: Int, text: String): ApiException {
        val obj = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
        val message = obj?.get("error")?.jsonPrimitive?.contentOrNull
            ?: text.ifBlank { "Ошибка сервера $status" }.take(180)
        return ApiException(status, message, obj?.get("code")?.jsonPrimitive?.contentOrNull)
    }

}
