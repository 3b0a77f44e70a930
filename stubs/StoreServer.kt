// Stands in for the Mivolia store server: the HTTP API that data/ApiClient.kt calls, served
// in-process on 127.0.0.1 for the start and the tests. The catalog, accounts and inbox are seeded from
// stubs/data; icons, screenshots, feature graphics and APKs are served from stubs/files. All state lives
// in memory for the life of one StoreServer.
package ru.mivolia.store.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** The store server's stand-in: start() it, point `mivolia.store.url` at [baseUrl], close() it. */
class StoreServer(private val root: File = File("stubs")) : Closeable {

    private class Fail(val status: Int, val code: String, message: String) : Exception(message)

    private class App(val seed: JsonObject, val releases: List<JsonObject>) {
        val id = seed.str("id").orEmpty()
        val ratings = IntArray(5) { seed["ratings"]?.jsonObject?.int("${it + 1}") ?: 0 }
        var downloads = seed.long("download_count")
        var installs = seed.long("install_count")
        var views = seed.long("view_count")
        var updates = 0L
        val reviews = seed["reviews"]?.jsonArray.orEmpty().map { it.jsonObject }.map { r ->
            Review(
                r.str("id")!!, id, r.str("user_id"), r.str("author_name") ?: "Пользователь", r.int("score") ?: 5,
                r.str("title").orEmpty(), r.str("body").orEmpty(), r.int("version_code"), r.str("created_at") ?: now(), r.str("updated_at"),
            )
        }.toMutableList()
        val latest: JsonObject? get() = releases.firstOrNull()
        val latestCode: Int get() = latest?.int("version_code") ?: 0
        operator fun get(key: String): String = seed.str(key).orEmpty()
    }

    private class Review(
        val id: String, val appId: String, val userId: String?, val author: String, val score: Int,
        val title: String, val body: String, val versionCode: Int?, val createdAt: String, val updatedAt: String?,
    ) {
        val sortKey: String get() = updatedAt ?: createdAt
    }

    private class Entry(var code: Int?, var name: String?, var updatedAt: String)

    private class User(val id: String, val email: String, val displayName: String, val createdAt: String) {
        val library = LinkedHashMap<String, Entry>()
    }

    private class Device(val deviceId: String, val user: User?, val appVersion: String?, val platform: String?)

    private class Call(
        val method: String, val path: List<String>, val query: Map<String, String>, val body: JsonObject,
        val token: String?, val user: User?,
    ) {
        /** Matches "GET api/store/apps/x" against a pattern in which "*" stands for one segment. */
        fun at(method: String, pattern: String): Boolean {
            val parts = pattern.split('/')
            return this.method == method && path.size == parts.size &&
                parts.indices.all { parts[it] == "*" || parts[it] == path[it] }
        }
    }

    private val json = Json { ignoreUnknownKeys = true }
    private val lock = Any()
    private val files = File(root, "files")
    private val apps: List<App>
    private val users = mutableListOf<User>()
    private val sessions = HashMap<String, User>()
    private val notifications: List<JsonObject>
    private val readByDevice = HashMap<String, MutableSet<String>>()
    private val readByUser = HashMap<String, MutableSet<String>>()
    private val devices = LinkedHashMap<String, Device>()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    init {
        apps = seed("catalog.json")["apps"]!!.jsonArray.map { it.jsonObject }.map { seed ->
            val id = seed.str("id").orEmpty()
            val releases = seed["releases"]?.jsonArray.orEmpty().map { it.jsonObject }
                .sortedByDescending { it.int("version_code") ?: 0 }
                .map { rel -> JsonObject(rel + releaseFileInfo(id, rel)) }
            App(seed, releases)
        }
        seed("users.json")["users"]!!.jsonArray.map { it.jsonObject }.forEach { u ->
            val user = User(u.str("id")!!, u.str("email")!!, u.str("displayName").orEmpty(), u.str("createdAt") ?: now())
            u["library"]?.jsonArray.orEmpty().map { it.jsonObject }.forEach { e ->
                user.library[e.str("app_id")!!] = Entry(e.int("installed_version_code"), e.str("installed_version_name"), e.str("updated_at") ?: now())
            }
            users += user
        }
        notifications = seed("notifications.json")["notifications"]!!.jsonArray.map { it.jsonObject }
    }

    val baseUrl: String
        get() = "http://127.0.0.1:${checkNotNull(server) { "StoreServer is not started" }.address.port}"

    /** Binds 127.0.0.1 on a free port and starts serving. */
    fun start(): StoreServer {
        val pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "store-stand-in").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { handle(it) }
            this.executor = pool
            start()
        }
        executor = pool
        return this
    }

    /** Finds or creates the user with [email] and opens a session; returns the `mivolia_store_user` cookie value. */
    fun signIn(email: String = "demo@mivolia.ru"): String = synchronized(lock) {
        val user = users.find { it.email.equals(email, ignoreCase = true) }
            ?: User("u-${users.size + 1}", email, email.substringBefore('@'), now()).also { users += it }
        UUID.randomUUID().toString().replace("-", "").also { sessions[it] = user }
    }

    override fun close() {
        server?.stop(0)
        executor?.shutdownNow()
    }

    // ---------------------------------------------------------------- HTTP

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { decode(it) }
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
                .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
            val token = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
                .firstOrNull { it.startsWith("$USER_COOKIE=") }?.substringAfter('=')
            val text = ex.requestBody.readBytes().decodeToString()
            val body = if (text.isBlank()) JsonObject(emptyMap()) else {
                runCatching { json.parseToJsonElement(text).jsonObject }.getOrElse { throw Fail(400, "bad_request", "Неверный JSON") }
            }
            val route = path.joinToString("/")
            when (route) {
                "api/file" -> return sendFile(ex, query["key"])
                "api/store/external/download" -> return externalDownload(ex, query)
                "auth/login" -> return loginPage(ex, query["email"])
            }
            val result = synchronized(lock) { route(Call(ex.requestMethod, path, query, body, token, token?.let { sessions[it] })) }
            if (ex.requestMethod == "POST" && route == "api/store/auth/logout") {
                ex.responseHeaders.add("Set-Cookie", "$USER_COOKIE=; Path=/; Max-Age=0")
            }
            send(ex, 200, result)
        } catch (f: Fail) {
            send(ex, f.status, buildJsonObject { put("error", f.message); put("code", f.code) })
        } catch (e: Exception) {
            send(ex, 500, buildJsonObject { put("error", "Ошибка сервера: ${e.message}"); put("code", "internal") })
        } finally {
            ex.close()
        }
    }

    private fun route(c: Call): JsonElement = when {
        c.at("GET", "api/store/apps") -> listApps(c.query)
        c.at("GET", "api/store/apps/*") -> app(c.path[3]).let { it.views++; appDetail(it) }
        c.at("GET", "api/store/apps/*/stats") -> app(c.path[3]).let { a ->
            buildJsonObject { put("app_id", a.id); put("package_name", a["package_name"]); put("title", a["title"]); put("stats", stats(a)) }
        }
        c.at("GET", "api/store/apps/*/reviews") -> listReviews(app(c.path[3]), c.user, c.query)
        c.at("POST", "api/store/apps/*/reviews") -> submitReview(c.path[3], c.user, c.body)
        c.at("GET", "api/store/auth/me") -> buildJsonObject {
            put("authenticated", true)
            put("user", userJson(c.user ?: throw unauthorized()))
        }
        c.at("POST", "api/store/auth/logout") -> buildJsonObject { put("ok", c.token?.let { sessions.remove(it) } != null) }
        c.at("GET", "api/store/account") -> account(c.user ?: throw unauthorized())
        c.at("POST", "api/store/account/library") -> buildJsonObject { put("entry", addToLibrary(c.user ?: throw unauthorized(), c.body)) }
        c.at("POST", "api/store/events") -> events(c.body)
        c.at("POST", "api/store/notifications/updates") -> checkUpdates(c.body)
        c.at("GET", "api/store/notifications") -> listNotifications(c.query, c.user)
        c.at("GET", "api/store/notifications/unread") -> buildJsonObject { put("unread_count", unreadCount(c.query["device_id"], c.user)) }
        c.at("POST", "api/store/notifications") -> markRead(c.body, c.user)
        c.at("POST", "api/store/notifications/devices") -> registerDevice(c.body, c.user)
        c.at("DELETE", "api/store/notifications/devices") -> buildJsonObject {
            put("ok", true)
            put("removed", devices.remove(c.body.str("token") ?: throw Fail(400, "bad_request", "Нужен token")) != null)
        }
        c.at("GET", "api/store/notifications/devices") -> listDevices(c.query["device_id"])
        else -> throw Fail(404, "not_found", "Нет такого адреса: ${c.method} /${c.path.joinToString("/")}")
    }

    // ---------------------------------------------------------------- catalog

    private fun app(id: String?): App = apps.find { it.id == id } ?: throw Fail(404, "not_found", "Приложение не найдено")

    private fun appByIdOrPackage(body: JsonObject): App? {
        val id = body.str("app_id")
        val pkg = body.str("package_name")
        return apps.find { (id != null && it.id == id) || (id == null && pkg != null && it["package_name"] == pkg) }
    }

    /** The catalog group an app is counted in: RuStore, FOSS repositories, or the store's own apps. */
    private fun catalogSource(a: App): String = when {
        a["source"] == "rustore" || a.id.startsWith("ext:rustore:") -> "rustore"
        a.id.startsWith("ext:") || a["source"] in setOf("external", "fdroid", "izzy", "foss") -> "foss"
        else -> "native"
    }

    private fun listApps(q: Map<String, String>): JsonObject {
        val category = q["category"].orEmpty().takeUnless { it == "all" }.orEmpty()
        val source = q["source"].orEmpty().takeUnless { it == "all" }.orEmpty()
        val text = q["q"].orEmpty().trim().lowercase()
        val matched = apps.filter { a ->
            (category.isEmpty() || a["category"] == category) &&
                (source.isEmpty() || a["source"] == source || catalogSource(a) == source) &&
                (text.isEmpty() || listOf("title", "package_name", "short_desc", "full_desc").any { a[it].lowercase().contains(text) })
        }.sortedByDescending { it.seed.double("rank_score") }
        val offset = q["offset"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val limit = q["limit"]?.toIntOrNull()?.coerceIn(1, 200) ?: 60
        val groups = apps.groupingBy(::catalogSource).eachCount()
        return buildJsonObject {
            put("apps", JsonArray(matched.drop(offset).take(limit).map(::appJson)))
            put("catalog", buildJsonObject {
                listOf("native", "rustore", "nashstore", "ruplay", "foss").forEach { put(it, groups[it] ?: 0) }
                put("total", apps.size)
            })
            put("deduped_count", matched.distinctBy { it["package_name"] }.size)
            put("total", matched.size)
        }
    }

    private fun appDetail(a: App) = buildJsonObject {
        put("app", appJson(a))
        put("assets", a.seed["assets"] ?: JsonArray(emptyList()))
        put("releases", JsonArray(a.releases))
        put("stats", stats(a))
    }

    private fun appJson(a: App): JsonObject {
        val (average, count) = rating(a)
        return JsonObject(
            a.seed - setOf("assets", "releases", "reviews", "ratings") + mapOf(
                "version_code" to JsonPrimitive(a.latest?.int("version_code")),
                "version_name" to JsonPrimitive(a.latest?.str("version_name")),
                "download_count" to JsonPrimitive(a.downloads),
                "install_count" to JsonPrimitive(a.installs),
                "view_count" to JsonPrimitive(a.views),
                "rating_count" to JsonPrimitive(count),
                "rating_average" to JsonPrimitive(average),
            ),
        )
    }

    private fun stats(a: App): JsonObject {
        val (average, count) = rating(a)
        return buildJsonObject {
            put("downloads", a.downloads); put("installs", a.installs); put("views", a.views); put("updates", a.updates)
            put("download_count", a.downloads); put("install_count", a.installs); put("view_count", a.views)
            put("rating_count", count); put("rating_average", average)
        }
    }

    /** Score counts "1".."5": the seeded ratings without text plus every review. */
    private fun distribution(a: App): IntArray = a.ratings.copyOf().also { d -> a.reviews.forEach { d[it.score - 1]++ } }

    private fun rating(a: App): Pair<Double?, Long> {
        val d = distribution(a)
        val count = d.sum().toLong()
        val sum = d.indices.sumOf { (it + 1) * d[it] }
        return (if (count > 0) Math.round(sum * 100.0 / count) / 100.0 else null) to count
    }

    private fun releaseFileInfo(appId: String, rel: JsonObject): Map<String, JsonElement> {
        val file = rel.str("apk_key")?.let { fileFor(it) }
        val sha = file?.let { f -> MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) } }
        return mapOf(
            "id" to JsonPrimitive("$appId@${rel.int("version_code")}"),
            "app_id" to JsonPrimitive(appId),
            "apk_size" to JsonPrimitive(file?.length() ?: 0L),
            "sha256" to JsonPrimitive(sha),
        )
    }

    // ---------------------------------------------------------------- reviews

    private fun listReviews(a: App, user: User?, q: Map<String, String>): JsonObject {
        val limit = q["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 20
        val offset = q["offset"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val sorted = a.reviews.asReversed().sortedByDescending { it.sortKey }
        val d = distribution(a)
        val inLibrary = user?.library?.containsKey(a.id) == true
        return buildJsonObject {
            put("reviews", JsonArray(sorted.drop(offset).take(limit).map(::reviewJson)))
            put("total", sorted.size)
            put("distribution", buildJsonObject { d.indices.forEach { put("${it + 1}", d[it]) } })
            put("limit", limit)
            put("offset", offset)
            put("stats", ratingStats(a))
            put("viewer", buildJsonObject {
                put("authenticated", user != null)
                put("in_library", inLibrary)
                put("can_review", user != null && inLibrary)
                put("reviewed", user != null && a.reviews.any { it.userId == user.id })
            })
        }
    }

    private fun submitReview(appId: String, user: User?, body: JsonObject): JsonObject {
        if (user == null) throw unauthorized()
        val a = app(appId)
        if (!user.library.containsKey(a.id)) throw Fail(403, "not_in_library", "Сначала установите приложение")
        val score = body.int("score")?.takeIf { it in 1..5 } ?: throw Fail(400, "bad_request", "Оценка должна быть от 1 до 5")
        val previous = a.reviews.find { it.userId == user.id }?.also { a.reviews.remove(it) }
        val review = Review(
            previous?.id ?: "rv-${UUID.randomUUID().toString().take(8)}", a.id, user.id, user.displayName.ifBlank { "Пользователь" },
            score, body.str("title").orEmpty(), body.str("body").orEmpty(), body.int("version_code"),
            previous?.createdAt ?: now(), previous?.let { now() },
        )
        a.reviews += review
        return buildJsonObject { put("review", reviewJson(review)); put("stats", ratingStats(a)) }
    }

    private fun ratingStats(a: App) = rating(a).let { (average, count) ->
        buildJsonObject { put("rating_average", average); put("rating_count", count) }
    }

    private fun reviewJson(r: Review) = buildJsonObject {
        put("id", r.id); put("app_id", r.appId); put("author_name", r.author); put("score", r.score)
        put("title", r.title); put("body", r.body); put("version_code", r.versionCode); put("status", "published")
        put("created_at", r.createdAt); put("updated_at", r.updatedAt)
    }

    // ---------------------------------------------------------------- account

    private fun unauthorized() = Fail(401, "unauthorized", "Войдите через Mivolia ID")

    private fun userJson(u: User) = buildJsonObject {
        put("id", u.id); put("email", u.email); put("displayName", u.displayName); put("avatarUrl", null as String?); put("createdAt", u.createdAt)
    }

    private fun account(u: User): JsonObject {
        val own = apps.flatMap { a -> a.reviews.asReversed().filter { it.userId == u.id }.map { a to it } }.sortedByDescending { it.second.sortKey }
        return buildJsonObject {
            put("authenticated", true)
            put("user", userJson(u))
            put("stats", buildJsonObject {
                put("library_count", u.library.size)
                put("reviews_count", own.size)
                put("reviews_avg_score", if (own.isEmpty()) null else Math.round(own.map { it.second.score }.average() * 100) / 100.0)
            })
            put("library", JsonArray(u.library.entries.sortedByDescending { it.value.updatedAt }.map { entryJson(app(it.key), it.value) }))
            put("reviews", JsonArray(own.map { (a, r) ->
                JsonObject(reviewJson(r) - "author_name" - "version_code" + mapOf(
                    "app_title" to JsonPrimitive(a["title"]),
                    "app_icon_key" to JsonPrimitive(a.seed.str("icon_key")),
                    "package_name" to JsonPrimitive(a["package_name"]),
                ))
            }))
        }
    }

    private fun addToLibrary(u: User, body: JsonObject): JsonObject {
        if (body.str("app_id") == null && body.str("package_name") == null) throw Fail(400, "bad_request", "Нужен app_id или package_name")
        val a = appByIdOrPackage(body) ?: throw Fail(404, "not_found", "Приложение не найдено")
        val entry = u.library.getOrPut(a.id) { Entry(null, null, now()) }
        body.int("version_code")?.let { code ->
            entry.code = code
            entry.name = body.str("version_name") ?: a.releases.find { it.int("version_code") == code }?.str("version_name")
        }
        entry.updatedAt = now()
        return entryJson(a, entry)
    }

    private fun entryJson(a: App, e: Entry) = buildJsonObject {
        put("app_id", a.id); put("title", a["title"]); put("package_name", a["package_name"]); put("short_desc", a["short_desc"])
        put("category", a["category"]); put("icon_key", a.seed.str("icon_key"))
        put("installed_version_code", e.code); put("installed_version_name", e.name)
        put("latest_version_code", a.latestCode); put("latest_version_name", a.latest?.str("version_name"))
        put("update_available", e.code != null && e.code!! < a.latestCode)
        put("source", a["source"]); put("updated_at", e.updatedAt)
    }

    // ---------------------------------------------------------------- events and updates

    private fun events(body: JsonObject): JsonObject {
        val list = body["events"] as? JsonArray ?: throw Fail(400, "bad_request", "Нужен список events")
        var accepted = 0
        list.forEach { el ->
            val ev = el as? JsonObject ?: JsonObject(emptyMap())
            val a = appByIdOrPackage(ev)
            val ok = a != null && when (ev.str("type")) {
                "download" -> { a.downloads++; true }
                "install" -> { a.installs++; true }
                "update" -> { a.updates++; true }
                "rating" -> ev.int("score") in 1..5
                else -> false
            }
            if (ok) accepted++
        }
        return buildJsonObject { put("ok", true); put("accepted", accepted); put("rejected", list.size - accepted) }
    }

    private fun checkUpdates(body: JsonObject): JsonObject {
        val posted = body["apps"] as? JsonArray ?: throw Fail(400, "bad_request", "Нужен список apps")
        val updates = posted.mapNotNull { el ->
            val p = el as? JsonObject ?: return@mapNotNull null
            val installed = p.int("version_code") ?: 0
            val a = apps.find { it["package_name"] == p.str("package_name") }?.takeIf { it.latestCode > installed } ?: return@mapNotNull null
            val rel = a.latest!!
            buildJsonObject {
                put("package_name", a["package_name"]); put("app_id", a.id); put("source", a["source"])
                put("update_available", true); put("installed_version_code", installed)
                put("latest_version_code", a.latestCode); put("latest_version_name", rel.str("version_name"))
                put("changelog", rel.str("changelog")); put("apk_key", rel.str("apk_key")); put("apk_size", rel.long("apk_size"))
                put("sha256", rel.str("sha256")); put("title", a["title"]); put("icon_key", a.seed.str("icon_key"))
                put("download_url", rel.str("download_url") ?: a.seed.str("download_url"))
            }
        }
        return buildJsonObject { put("updates", JsonArray(updates)) }
    }

    // ---------------------------------------------------------------- notifications

    /** Published and not expired, newest first. */
    private fun visibleNotifications(): List<JsonObject> {
        val now = now()
        return notifications.filter { n -> n.str("publish_at").orEmpty() <= now && n.str("expires_at").let { it == null || it > now } }
            .sortedByDescending { it.str("created_at").orEmpty() }
    }

    private fun isRead(id: String, deviceId: String?, user: User?): Boolean =
        readByDevice[deviceId.orEmpty()]?.contains(id) == true || (user != null && readByUser[user.id]?.contains(id) == true)

    private fun unreadCount(deviceId: String?, user: User?): Int =
        visibleNotifications().count { !isRead(it.str("id")!!, deviceId, user) }

    private fun listNotifications(q: Map<String, String>, user: User?): JsonObject {
        val deviceId = q["device_id"]
        val unreadOnly = q["unread"] == "1" || q["unread"] == "true"
        val limit = q["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 50
        val offset = q["offset"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val page = visibleNotifications()
            .map { JsonObject(it + ("read" to JsonPrimitive(isRead(it.str("id")!!, deviceId, user)))) }
            .filter { !unreadOnly || it["read"]!!.jsonPrimitive.booleanOrNull == false }
            .drop(offset).take(limit)
        return buildJsonObject {
            put("notifications", JsonArray(page))
            put("unread_count", unreadCount(deviceId, user))
            put("count", page.size)
        }
    }

    private fun markRead(body: JsonObject, user: User?): JsonObject {
        val deviceId = body.str("device_id")
        if (deviceId.isNullOrBlank() && user == null) throw Fail(400, "bad_request", "Нужен device_id")
        val visible = visibleNotifications().map { it.str("id")!! }
        val ids = when {
            body["all"]?.jsonPrimitive?.booleanOrNull == true -> visible
            body["ids"] is JsonArray -> body["ids"]!!.jsonArray.mapNotNull { it.jsonPrimitive.contentOrNull }
            body.str("id") != null -> listOf(body.str("id")!!)
            else -> throw Fail(400, "bad_request", "Нужен id, ids или all")
        }
        var marked = 0
        ids.filter { it in visible && !isRead(it, deviceId, user) }.forEach { id ->
            if (!deviceId.isNullOrBlank()) readByDevice.getOrPut(deviceId) { mutableSetOf() } += id
            if (user != null) readByUser.getOrPut(user.id) { mutableSetOf() } += id
            marked++
        }
        return buildJsonObject { put("ok", true); put("marked", marked); put("unread_count", unreadCount(deviceId, user)) }
    }

    private fun registerDevice(body: JsonObject, user: User?): JsonObject {
        val token = body.str("token")?.takeIf { it.isNotBlank() } ?: throw Fail(400, "bad_request", "Нужен token")
        val deviceId = body.str("device_id") ?: throw Fail(400, "bad_request", "Нужен device_id")
        devices[token] = Device(deviceId, user, body.str("app_version"), body.str("platform"))
        return buildJsonObject { put("ok", true); put("device_id", deviceId); put("linked_user", user != null) }
    }

    private fun listDevices(deviceId: String?): JsonObject {
        if (deviceId.isNullOrBlank()) throw Fail(400, "bad_request", "Нужен device_id")
        return buildJsonObject {
            put("devices", JsonArray(devices.filterValues { it.deviceId == deviceId }.map { (token, d) ->
                buildJsonObject {
                    put("token", token); put("device_id", d.deviceId); put("app_version", d.appVersion)
                    put("platform", d.platform); put("linked_user", d.user != null)
                }
            }))
        }
    }

    // ---------------------------------------------------------------- files, downloads and the sign-in page

    private fun fileFor(key: String): File? =
        File(files, key).canonicalFile.takeIf { it.isFile && it.path.startsWith(files.canonicalPath + File.separator) }

    private fun sendFile(ex: HttpExchange, key: String?) {
        val file = key?.let(::fileFor) ?: throw Fail(404, "not_found", "Файл не найден")
        ex.responseHeaders.add(
            "Content-Type",
            when (file.extension) {
                "png" -> "image/png"
                "apk" -> "application/vnd.android.package-archive"
                else -> "application/octet-stream"
            },
        )
        ex.sendResponseHeaders(200, file.length())
        ex.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
    }

    /** External apps' downloads: proxy=1 streams the APK through the store, otherwise a redirect to the file. */
    private fun externalDownload(ex: HttpExchange, q: Map<String, String>) {
        val key = synchronized(lock) { app(q["app_id"]).latest?.str("apk_key") } ?: throw Fail(404, "not_found", "Нет файла для загрузки")
        if (q["proxy"] == "1") return sendFile(ex, key)
        ex.responseHeaders.add("Location", "/api/file?key=$key")
        ex.sendResponseHeaders(302, -1)
    }

    /** The store's side of the sign-in: sets the store user cookie for the account with [email]. */
    private fun loginPage(ex: HttpExchange, email: String?) {
        val html = if (email.isNullOrBlank()) {
            "<form action=\"/auth/login\"><input name=\"email\" type=\"email\"><button>Войти</button></form>"
        } else {
            ex.responseHeaders.add("Set-Cookie", "$USER_COOKIE=${signIn(email.trim())}; Path=/")
            "<p>Вход выполнен: ${email.trim().replace("<", "&lt;")}</p>"
        }
        val bytes = "<!doctype html><html><body>$html</body></html>".encodeToByteArray()
        ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun send(ex: HttpExchange, status: Int, body: JsonElement) {
        val bytes = body.toString().encodeToByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun seed(name: String): JsonObject = json.parseToJsonElement(File(root, "data/$name").readText()).jsonObject

    private companion object {
        const val USER_COOKIE = "mivolia_store_user"

        fun now(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

        fun decode(s: String): String = URLDecoder.decode(s, Charsets.UTF_8)

        fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

        fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull

        fun JsonObject.long(key: String): Long = (this[key] as? JsonPrimitive)?.longOrNull ?: 0L

        fun JsonObject.double(key: String): Double = (this[key] as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull() ?: 0.0
    }
}
