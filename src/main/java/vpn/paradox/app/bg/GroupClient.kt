/*
 * Runs a libbox command client that keeps a snapshot of the outbound groups and sends outbound
 * selections and URL tests. start first tears down any previous session. A background thread then
 * retries connect and publishes the client under the object's lock. stop interrupts that thread
 * and releases everything. writeGroups is the only callback with an effect, and it replaces groups
 * with each new snapshot.
 */
package vpn.paradox.app.bg

import android.util.Log

import com.hiddify.core.libbox.CommandClient
import com.hiddify.core.libbox.CommandClientHandler
import com.hiddify.core.libbox.CommandClientOptions
import com.hiddify.core.libbox.ConnectionEvents
import com.hiddify.core.libbox.LogIterator
import com.hiddify.core.libbox.OutboundGroupIterator
import com.hiddify.core.libbox.StatusMessage
import com.hiddify.core.libbox.StringIterator

import go.Seq

/**
 * Command client that tracks the outbound groups and forwards outbound selection and URL tests.
 */
object GroupClient : CommandClientHandler {

    private const val TAG = "ParadoxGroups"

    @Volatile private var client: CommandClient? = null
    @Volatile private var connecting: Thread? = null

    /**
     * The list is replaced whole and never mutated, so readers on any thread see either the
     * previous list or the complete new one.
     */
    @Volatile var groups: List<Group> = emptyList()
        private set

    data class Item(val tag: String, val type: String, val delayMs: Int)
    data class Group(val tag: String, val type: String, val selected: String, val items: List<Item>)

    @Synchronized fun start() {
        stop()
        val opts = CommandClientOptions().apply {
            addCommand(2)
            statusInterval = 1_000L * 1_000L * 1_000L
        }
        val c = CommandClient(this, opts)
        connecting = Thread {
            // Retry with a growing delay until the command server accepts the connection.
            for (attempt in 1..15) {
                try {
                    // The delay grows from 160 ms on the first attempt to 1,000 ms on the
                    // fifteenth, about 8.7 s of waiting in total.
                    Thread.sleep(attempt * 60L + 100L)
                } catch (_: InterruptedException) {
                    // An interrupt from stop or a newer start ends the thread, and the unpublished
                    // client is released here.
                    release(c)
                    return@Thread
                }
                try {
                    c.connect()
                    // Published only after connect succeeds, so select and urlTest do nothing
                    // until then, and only while no stop or newer start came since.
                    synchronized(this) {
                        if (connecting === Thread.currentThread()) {
                            client = c
                            connecting = null
                            Log.i(TAG, "group client connected")
                        } else release(c)
                    }
                    return@Thread
                } catch (_: Exception) { /* retry */ }
            }
            Log.w(TAG, "group client failed to connect")
            // After fifteen failures client stays null, so select and urlTest remain no-ops.
            release(c)
        }.apply { start() }
    }

    /**
     * Holds the same lock the connecting thread takes to publish, so a connect that finishes
     * during stop is discarded rather than left published.
     */
    @Synchronized fun stop() {
        connecting?.interrupt()
        connecting = null
        client?.let(::release)
        client = null
        groups = emptyList()
    }

    private fun release(c: CommandClient) {
        // Each step is guarded separately, so a failing disconnect still drops the Go reference.
        runCatching { c.disconnect() }
        runCatching { Seq.destroyRef(c.refnum) }
    }

    /**
     * Does nothing while no client is connected; failures are logged, not thrown.
     */
    fun select(group: String, outboundTag: String) {
        try { client?.selectOutbound(group, outboundTag) } catch (e: Throwable) { Log.w(TAG, "selectOutbound failed", e) }
    }

    fun urlTest(group: String) {
        try { client?.urlTest(group) } catch (e: Throwable) { Log.w(TAG, "urlTest failed", e) }
    }

    override fun writeGroups(message: OutboundGroupIterator?) {
        // A null message leaves the previous groups in place.
        message ?: return
        val list = mutableListOf<Group>()
        while (message.hasNext()) {
            val g = message.next()
            val items = mutableListOf<Item>()
            val it = g.items
            while (it.hasNext()) {
                val item = it.next()
                items.add(Item(item.tag, item.type, item.urlTestDelay))
            }
            list.add(Group(g.tag, g.type, g.selected, items))
        }
        groups = list
    }

    /**
     * The remaining callbacks are ignored.
     */
    override fun connected() {}
    override fun disconnected(message: String?) {}
    override fun writeStatus(message: StatusMessage?) {}
    override fun writeLogs(messageList: LogIterator?) {}
    override fun clearLogs() {}
    override fun writeConnectionEvents(message: ConnectionEvents?) {}
    override fun initializeClashMode(modeList: StringIterator?, currentMode: String?) {}
    override fun updateClashMode(newMode: String?) {}
    override fun setDefaultLogLevel(level: Int) {}
}
