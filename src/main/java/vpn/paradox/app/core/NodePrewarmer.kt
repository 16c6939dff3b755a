package vpn.paradox.app.core

import android.util.Log
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pre-warms domain-fronted vless nodes ahead of a connection: for each node it opens a TLS
 * handshake to the server with the configured SNI, sends one small GET request carrying the
 * front Host header, waits for the first byte of the reply and closes the connection.
 *
 * Targets are taken from the config itself (vless server + tls.server_name + the transport
 * Host header and path). Outbounds without a transport, SNI or Host header are skipped, and
 * each unique Host header is warmed only once. A short throttle prevents repeated runs when
 * the user toggles rapidly.
 */
object NodePrewarmer {

    private const val TAG = "ParadoxPrewarm"
    private const val THROTTLE_MS = 20_000L
    private const val CONNECT_TIMEOUT_MS = 6_000
    private const val READ_TIMEOUT_MS = 6_000

    private data class Target(val ip: String, val port: Int, val sni: String, val host: String, val path: String)

    @Volatile
    private var lastRunMs = 0L
    private val pool = Executors.newCachedThreadPool()

    /** Fire-and-forget: warm every unique front node in [configJson]. Throttled; never blocks caller. */
    fun warm(configJson: String) {
        if (configJson.isBlank()) return
        val now = System.currentTimeMillis()
        synchronized(this) {
            // The check and the update share one lock so two concurrent calls cannot both pass.
            // The timestamp is set before parsing, so even a config that yields no targets blocks
            // further runs for 20 s.
            if (now - lastRunMs < THROTTLE_MS) return
            lastRunMs = now
        }
        pool.execute {
            // Malformed JSON makes the JSONObject constructor throw; the run then warms nothing.
            val targets = try { parseTargets(configJson) } catch (e: Exception) {
                Log.w(TAG, "parse failed: ${e.message}"); emptyList()
            }
            Log.w(TAG, "warming ${targets.size} unique node(s)")
            // Each target gets its own pooled thread, so a node stuck on its 6 s timeouts does not
            // delay the others.
            for (t in targets) pool.execute { hit(t) }
        }
    }

    private fun parseTargets(configJson: String): List<Target> {
        val out = ArrayList<Target>()
        val seenHosts = LinkedHashSet<String>()
        val root = JSONObject(configJson)
        val outbounds: JSONArray = root.optJSONArray("outbounds") ?: return out
        for (i in 0 until outbounds.length()) {
            val ob = outbounds.optJSONObject(i) ?: continue
            if (ob.optString("type") != "vless") continue
            val server = ob.optString("server")
            val port = ob.optInt("server_port", 443)
            val tlsSni = ob.optJSONObject("tls")?.optString("server_name").orEmpty()
            val transport = ob.optJSONObject("transport") ?: continue
            // The Host header may be given as an array or as a plain string.
            var front = transport.optJSONObject("headers")?.optJSONArray("host")?.optString(0)
            if (front.isNullOrEmpty()) front = transport.optJSONObject("headers")?.optString("host")
            val hostHdr = front.orEmpty()
            val path = transport.optString("path", "/").ifEmpty { "/" }
            if (server.isEmpty() || tlsSni.isEmpty() || hostHdr.isEmpty()) continue
            // The first outbound with a given Host header wins; later ones are skipped even if
            // their server differs.
            if (!seenHosts.add(hostHdr)) continue  // one warmup per unique Host header
            out.add(Target(server, port, tlsSni, hostHdr, path))
        }
        return out
    }

    /** TLS handshake (SNI from the config) + one small GET request, read one byte, then close. */
    private fun hit(t: Target) {
        var socket: SSLSocket? = null
        try {
            val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
            socket = factory.createSocket() as SSLSocket
            socket.connect(InetSocketAddress(t.ip, t.port), CONNECT_TIMEOUT_MS)
            val params = socket.sslParameters
            // SNI has to be set before startHandshake. The parameters are written back on the next
            // line so the change takes effect.
            params.serverNames = listOf(SNIHostName(t.sni))
            socket.sslParameters = params
            // Set before the handshake, so both the handshake and the one-byte read are bounded by
            // 6 s.
            socket.soTimeout = READ_TIMEOUT_MS
            socket.startHandshake()
            // Minimal GET addressed to the front Host header. The reply itself is ignored;
            // reading one byte just waits until the server has answered.
            val req = "GET ${t.path} HTTP/1.1\r\nHost: ${t.host}\r\n" +
                "User-Agent: Mozilla/5.0\r\nConnection: close\r\n\r\n"
            socket.outputStream.write(req.toByteArray())
            socket.outputStream.flush()
            // Returns -1 if the server closes without replying; either outcome counts as warmed.
            socket.inputStream.read()
            Log.w(TAG, "warmed ${t.host}")
        } catch (e: Exception) {
            Log.w(TAG, "warm ${t.host} failed: ${e.javaClass.simpleName}")
        } finally {
            try { socket?.close() } catch (_: Throwable) {}
        }
    }
}
