/*
 * Tracks the device's default network and reports its interface name and index to one libbox
 * listener. start hands DefaultNetworkListener a callback that updates the cached network,
 * notifies the listener and fires onDefaultNetworkChanged, then seeds the cache from the active
 * network. require and setListener both read that cached value.
 */
package vpn.paradox.app.bg

import android.net.Network

import com.hiddify.core.libbox.InterfaceUpdateListener

import java.net.NetworkInterface

import vpn.paradox.app.ParadoxApp

object DefaultNetworkMonitor {
    var defaultNetwork: Network? = null
    private var listener: InterfaceUpdateListener? = null

    suspend fun start() {
        DefaultNetworkListener.start(this) {
            defaultNetwork = it
            checkDefaultInterfaceUpdate(it)
            onDefaultNetworkChanged?.invoke(it)
        }
        defaultNetwork = ParadoxApp.connectivity.activeNetwork
        onDefaultNetworkChanged?.invoke(defaultNetwork)
    }

    /** Invoked with the current network on each default-network change. */
    var onDefaultNetworkChanged: ((Network?) -> Unit)? = null

    suspend fun stop() {
        DefaultNetworkListener.stop(this)
    }

    /**
     * Returns the cached network without suspending, and falls back to
     * DefaultNetworkListener.get() only while none is known.
     */
    suspend fun require(): Network {
        val network = defaultNetwork
        if (network != null) return network
        return DefaultNetworkListener.get()
    }

    fun setListener(listener: InterfaceUpdateListener?) {
        this.listener = listener
        // Pushes the current state at once, so a new listener need not wait for the next change.
        checkDefaultInterfaceUpdate(defaultNetwork)
    }

    private fun checkDefaultInterfaceUpdate(newNetwork: Network?) {
        val listener = listener ?: return
        if (newNetwork != null) {
            val linkProperties = ParadoxApp.connectivity.getLinkProperties(newNetwork) ?: return
            val interfaceName = linkProperties.interfaceName
            // Tries up to ten times 100 ms apart, about one second of blocking sleep, because the
            // interface may not resolve yet. If every try fails, nothing is reported.
            for (times in 0..9) {
                try {
                    val index = NetworkInterface.getByName(interfaceName).index
                    listener.updateDefaultInterface(interfaceName, index, false, false)
                    return
                } catch (_: Exception) {
                    Thread.sleep(100)
                }
            }
        } else {
            // Having no default network is reported as an empty name with index -1.
            listener.updateDefaultInterface("", -1, false, false)
        }
    }
}
