/*
 * Builds the app's shared singletons once at process start and supplies the Coil image loader.
 * onCreate creates the session and device-id stores first, because the API client takes both. It
 * then creates the push token store and the registrar that wraps the client. A one-off background
 * thread warms the session store and then starts a push sync on the IO-backed application scope.
 * The properties are lateinit, so reading them before onCreate throws.
 */
package ru.mivolia.store

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import coil.request.CachePolicy
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import ru.mivolia.store.data.ApiClient
import ru.mivolia.store.data.DeviceIdStore
import ru.mivolia.store.data.SessionStore
import ru.mivolia.store.push.PushNotifications
import ru.mivolia.store.push.PushRegistrar
import ru.mivolia.store.push.PushTokenStore

class MivoliaStoreApplication : Application(), ImageLoaderFactory {
    lateinit var sessions: SessionStore
        private set
    lateinit var deviceIds: DeviceIdStore
        private set
    lateinit var api: ApiClient
        private set
    lateinit var pushTokens: PushTokenStore
        private set
    lateinit var pushRegistrar: PushRegistrar
        private set

    /** Application-lifetime scope; SupervisorJob isolates failures. */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        sessions = SessionStore(this)
        deviceIds = DeviceIdStore(this)
        // When the system property mivolia.store.url is set, it is passed as the client's base
        // URL; otherwise the two-argument constructor is used.
        api = System.getProperty("mivolia.store.url")
            ?.let { ApiClient(sessions, deviceIds, it) }
            ?: ApiClient(sessions, deviceIds)
        pushTokens = PushTokenStore(this)
        pushRegistrar = PushRegistrar(api, pushTokens)

        PushNotifications.ensureChannel(this)

        val warmUp = Executors.newSingleThreadExecutor()
        warmUp.execute {
            // runCatching swallows a warm-up failure, so the push sync below still launches.
            runCatching { sessions.warmUp() }
            // Sync push registration once per process start.
            appScope.launch { pushRegistrar.sync() }
        }
        // The worker thread ends once the warm-up has run.
        warmUp.shutdown()
    }

    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .crossfade(false)
        .allowHardware(true)
        .memoryCachePolicy(CachePolicy.ENABLED)
        .diskCachePolicy(CachePolicy.ENABLED)
        .memoryCache { MemoryCache.Builder(this).maxSizePercent(0.28).build() }
        .diskCache {
            // The disk cache lives under cacheDir, capped at 96 × 1024 × 1024 = 100,663,296 bytes.
            DiskCache.Builder()
                .directory(cacheDir.resolve("coil_image_cache"))
                .maxSizeBytes(96L * 1024L * 1024L)
                .build()
        }
        .build()
}
