/*
 * Checks that Robolectric builds ParadoxApp from the manifest, with the expected package name and
 * the INTERNET permission granted, and that onCreate has already filled the static connectivity
 * field.
 */
package vpn.paradox.app

import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ParadoxAppTest {

    @Test
    fun androidCreatesParadoxAppFromTheManifest() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is ParadoxApp)
        assertEquals("vpn.paradox.app", app.packageName)
        assertEquals(PackageManager.PERMISSION_GRANTED, app.packageManager.checkPermission("android.permission.INTERNET", app.packageName))
        // A non-null active network shows that the lateinit field was set during onCreate, before
        // any test code ran.
        assertNotNull(ParadoxApp.connectivity.activeNetwork)
    }
}
