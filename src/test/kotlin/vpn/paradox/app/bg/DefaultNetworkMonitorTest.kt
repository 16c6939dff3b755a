/*
 * Drives DefaultNetworkMonitor through Robolectric's ConnectivityManager shadow by moving the
 * default network between mobile, Wi-Fi and none. It checks what the monitor hands to its change
 * callback, to require() and to an InterfaceUpdateListener. The monitor is a singleton, so
 * tearDown stops it and clears every hook and the cached network. That keeps one test's callback
 * registration or listener from carrying into the next.
 */
package vpn.paradox.app.bg

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkInfo
import com.hiddify.core.libbox.InterfaceUpdateListener
import java.net.NetworkInterface
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import vpn.paradox.app.ParadoxApp

@RunWith(RobolectricTestRunner::class)
class DefaultNetworkMonitorTest {
    private val connectivity get() = ParadoxApp.connectivity
    private val shadow get() = shadowOf(ParadoxApp.connectivity)

    /**
     * Runs after every test, even a failing one, so the next test starts unregistered with no
     * listener, no callback and no cached network.
     */
    @After
    fun tearDown() = runBlocking {
        DefaultNetworkMonitor.stop()
        DefaultNetworkMonitor.setListener(null)
        DefaultNetworkMonitor.onDefaultNetworkChanged = null
        DefaultNetworkMonitor.defaultNetwork = null
    }

    @Test
    fun tracksTheDefaultNetwork() = runBlocking {
        val seen = mutableListOf<Network?>()
        DefaultNetworkMonitor.onDefaultNetworkChanged = { seen.add(it) }
        DefaultNetworkMonitor.start()
        val mobile = connectivity.activeNetwork
        // start() reports the current default network at once, so the list already holds the
        // shadow's initial mobile network, with one system callback registered.
        assertEquals(listOf(mobile), seen)
        assertEquals(1, shadow.networkCallbacks.size)

        // Making a Wi-Fi NetworkInfo active and then flagging the default network active makes the
        // shadow announce a new default. The monitor appends it after mobile and require() returns
        // it without waiting.
        shadow.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        shadow.setDefaultNetworkActive(true)
        val wifi = connectivity.activeNetwork
        assertNotEquals(mobile, wifi)
        assertEquals(listOf(mobile, wifi), seen)
        assertEquals(wifi, DefaultNetworkMonitor.require())

        // Once the network is lost, require() waits for the next one.
        shadow.setDefaultNetworkActive(false)
        assertNull(DefaultNetworkMonitor.defaultNetwork)
        // require() suspends because no network is cached. yield lets it reach that suspension
        // before the network returns, so await proves it was resumed by the callback rather than
        // answered from a cache.
        val required = async { DefaultNetworkMonitor.require() }
        yield()
        shadow.setDefaultNetworkActive(true)
        assertEquals(wifi, required.await())

        DefaultNetworkMonitor.stop()
        // stop() must unregister the only callback it added.
        assertTrue(shadow.networkCallbacks.isEmpty())
    }

    @Test
    fun reportsTheDefaultInterfaceToTheCore() = runBlocking {
        val reports = mutableListOf<Pair<String?, Int>>()
        val core = object : InterfaceUpdateListener {
            override fun updateDefaultInterface(interfaceName: String?, interfaceIndex: Int, isExpensive: Boolean, isConstrained: Boolean) {
                reports.add(interfaceName to interfaceIndex)
            }
        }
        // Gives the current network the loopback interface so its real index can be looked up
        // through NetworkInterface.
        shadow.setLinkProperties(connectivity.activeNetwork, LinkProperties().apply { interfaceName = "lo" })
        DefaultNetworkMonitor.start()
        DefaultNetworkMonitor.setListener(core)
        shadow.setDefaultNetworkActive(false)
        // Two reports are expected. The first is the loopback name and index when the listener is
        // attached, then an empty name with index -1 once the default network is lost.
        assertEquals(listOf("lo" to NetworkInterface.getByName("lo").index, "" to -1), reports)
    }
}
