package vpn.paradox.app.bg

import android.net.ConnectivityManager
import android.net.Network

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import vpn.paradox.app.ParadoxApp

/**
 * Watches the system default network with one callback, registered while a key listens or a
 * caller of [get] waits, and hands each change to the listeners (null when it is lost).
 */
object DefaultNetworkListener {
    private val listeners = HashMap<Any, (Network?) -> Unit>()
    private val waiting = ArrayList<Continuation<Network>>()
    private var network: Network? = null
    private var registered = false

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = update(network)
        override fun onLost(network: Network) = update(null)
    }

    /**
     * Registering first means a registration that throws leaves no listener behind.
     */
    suspend fun start(key: Any, listener: (Network?) -> Unit) = synchronized(this) {
        register()
        listeners[key] = listener
    }

    suspend fun stop(key: Any) = synchronized(this) {
        listeners.remove(key)
        unregisterIfIdle()
    }

    /** The current default network, waiting until there is one. */
    suspend fun get(): Network = synchronized(this) { network } ?: suspendCoroutine { cont ->
        synchronized(this) {
            // Checked again under the lock, since update may have set the network after the
            // unlocked read.
            network?.let { return@suspendCoroutine cont.resume(it) }
            waiting.add(cont)
            try {
                register()
            } catch (e: RuntimeException) {
                // The callback may have resumed the caller already, so a second resume is dropped.
                waiting.remove(cont)
                cont.tryResumeWithException(e)
            }
        }
    }

    /**
     * Listeners run on a copy and outside the lock, so a listener may call start or stop itself.
     */
    private fun update(newNetwork: Network?) {
        val targets = synchronized(this) {
            network = newNetwork
            listeners.values.toList()
        }
        for (listener in targets) listener(newNetwork)
        // Only an available network wakes the waiters; a loss leaves them waiting.
        if (newNetwork == null) return
        val resumed = synchronized(this) {
            // With the waiters cleared, the callback is dropped here if no key is listening
            // either.
            waiting.toList().also { waiting.clear(); unregisterIfIdle() }
        }
        for (cont in resumed) cont.resume(newNetwork)
    }

    private fun register() {
        // At most one registration; further calls do nothing until unregisterIfIdle clears the
        // flag.
        if (registered) return
        ParadoxApp.connectivity.registerDefaultNetworkCallback(callback)
        registered = true
    }

    private fun unregisterIfIdle() {
        if (!registered || listeners.isNotEmpty() || waiting.isNotEmpty()) return
        ParadoxApp.connectivity.unregisterNetworkCallback(callback)
        registered = false
        // Nothing tracks the network any more, so the cached one may go stale.
        network = null
    }
}
