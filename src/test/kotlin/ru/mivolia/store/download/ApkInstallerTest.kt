/*
 * Checks the installer's package queries against Robolectric's package manager: after
 * installDevicePackages, the notes package reports version code 12 and openApp starts an activity
 * of that package. A package that was never added gives a null version, false from openApp and no
 * started activity.
 */
package ru.mivolia.store.download

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.mivolia.store.MivoliaStoreApplication
import ru.mivolia.store.StoreTest

@RunWith(RobolectricTestRunner::class)
class ApkInstallerTest : StoreTest() {
    private val app get() = ApplicationProvider.getApplicationContext<MivoliaStoreApplication>()

    @Test
    fun installedAppOpensAndReportsItsVersion() {
        installDevicePackages()
        assertEquals(12L, ApkInstaller.installedVersionCode(app, "ru.mivolia.notes"))
        assertTrue(ApkInstaller.openApp(app, "ru.mivolia.notes"))
        // nextStartedActivity removes and returns the intent that openApp started, so its
        // component shows which package was opened.
        assertEquals("ru.mivolia.notes", shadowOf(app).nextStartedActivity.component?.packageName)
    }

    @Test
    fun missingAppHasNoVersionAndDoesNotOpen() {
        assertNull(ApkInstaller.installedVersionCode(app, "ru.mivolia.chat"))
        assertFalse(ApkInstaller.openApp(app, "ru.mivolia.chat"))
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
