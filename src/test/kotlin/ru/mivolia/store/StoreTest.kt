package ru.mivolia.store

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.AfterClass
import org.junit.BeforeClass
import org.robolectric.Shadows.shadowOf
import ru.mivolia.store.data.StoreUser
import ru.mivolia.store.stubs.FakeAndroidKeyStore
import ru.mivolia.store.stubs.StoreServer

/**
 * Base of the app's Robolectric tests: each test class gets a fresh store stand-in on 127.0.0.1 that
 * MivoliaStoreApplication's ApiClient talks to (through `mivolia.store.url`), and the device's key store
 * stand-in, so SessionStore works.
 */
abstract class StoreTest {

    /** Installs the catalog packages of stubs/data/device.json (older versions), each with a launcher activity. */
    fun installDevicePackages() {
        val pm = shadowOf(ApplicationProvider.getApplicationContext<MivoliaStoreApplication>().packageManager)
        Json.parseToJsonElement(File("stubs/data/device.json").readText()).jsonArray.map { it.jsonObject }.forEach { entry ->
            val name = entry["package_name"]!!.jsonPrimitive.content
            pm.installPackage(
                PackageInfo().apply {
                    packageName = name
                    longVersionCode = entry["version_code"]!!.jsonPrimitive.int.toLong()
                    applicationInfo = ApplicationInfo().apply { packageName = name }
                },
            )
            val launcher = ComponentName(name, "$name.MainActivity")
            pm.addActivityIfNotPresent(launcher)
            pm.addIntentFilterForActivity(
                launcher,
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
            )
        }
    }

    /** Signs [email] in at the stand-in and puts its cookie into the app's session, as the sign-in screen does. */
    fun signInApp(email: String = "demo@mivolia.ru"): StoreUser =
        runBlocking {
            ApplicationProvider.getApplicationContext<MivoliaStoreApplication>().api
                .completeStoreLogin("mivolia_store_user=${server.signIn(email)}")
        }

    companion object {
        lateinit var server: StoreServer
            private set

        @BeforeClass
        @JvmStatic
        fun startStore() {
            server = StoreServer().start()
            FakeAndroidKeyStore.install()
            // Activities get display-bound contexts, as on a device (MainActivity asks for its display).
            System.setProperty("robolectric.createActivityContexts", "true")
            System.setProperty("mivolia.store.url", server.baseUrl)
        }

        @AfterClass
        @JvmStatic
        fun stopStore() {
            server.close()
        }
    }
}
