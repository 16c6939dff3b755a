/*
 * Runs a local TLS server and checks that NodePrewarmer.warm reads an outbounds config and opens a
 * TLS connection to a WebSocket node. The connection must carry the node's SNI and a GET for its
 * ws path with the configured Host header. Only one node per front host is warmed, and a second
 * warm of the same config sends nothing. Conscrypt is off so both ends use the JDK's SunX509 and
 * PKIX providers.
 */
package vpn.paradox.app.core

import java.io.File
import java.security.KeyStore
import java.util.Collections
import javax.net.ssl.ExtendedSSLSession
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class NodePrewarmerTest {

    /** A self-signed key for 127.0.0.1 that both ends use, the client through the default context. */
    private fun localTls(): SSLContext {
        // keytool must create the keystore itself, so the temp file is deleted at once and only
        // its path is kept.
        val file = File.createTempFile("node", ".p12").apply { delete(); deleteOnExit() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        ProcessBuilder(keytool, "-genkeypair", "-keystore", file.path, "-storetype", "PKCS12", "-storepass", "secret",
            "-alias", "node", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1")
            .inheritIO().start().waitFor()
        val keys = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, "secret".toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance("SunX509").apply { init(keys, "secret".toCharArray()) }
        // The same keystore is the trust store, so each end trusts exactly this one self-signed
        // certificate.
        val tmf = TrustManagerFactory.getInstance("PKIX").apply { init(keys) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, tmf.trustManagers, null) }
    }

    @Test
    fun warmsEachFrontHostOnceThenThrottles() {
        val tls = localTls()
        // warm is expected to build its connections from the default SSLContext, so the local one
        // replaces it.
        SSLContext.setDefault(tls)
        val server = tls.serverSocketFactory.createServerSocket(0, 10, java.net.InetAddress.getByName("127.0.0.1"))
        val seen = Collections.synchronizedList(mutableListOf<List<String>>())
        // A daemon thread answers each connection. It records the SNI, request line and Host
        // header, replies 204 and closes, and it ends with the JVM.
        thread(isDaemon = true) {
            while (true) {
                val socket = server.accept() as SSLSocket
                socket.startHandshake()
                val sni = (socket.session as ExtendedSSLSession).requestedServerNames
                    .joinToString { (it as SNIHostName).asciiName }
                // Reads header lines up to the blank line that ends the request head.
                val head = socket.inputStream.bufferedReader().lineSequence().takeWhile { it.isNotEmpty() }.toList()
                seen.add(listOf(sni, head[0], head.first { it.startsWith("Host:") }))
                socket.outputStream.write("HTTP/1.1 204 No Content\r\n\r\n".toByteArray())
                socket.close()
            }
        }
        val port = server.localPort
        // Three outbounds share one address and port. The first two have ws front host front.test,
        // once as a list and once as a string, with different SNIs and paths. The third has no
        // transport. Only the first connection is expected.
        val config = """{"outbounds":[
            {"type":"vless","server":"127.0.0.1","server_port":$port,"tls":{"server_name":"sni.test"},
             "transport":{"type":"ws","path":"/warm","headers":{"host":["front.test"]}}},
            {"type":"vless","server":"127.0.0.1","server_port":$port,"tls":{"server_name":"other.test"},
             "transport":{"type":"ws","path":"/again","headers":{"host":"front.test"}}},
            {"type":"vless","server":"127.0.0.1","server_port":$port,"tls":{"server_name":"bare.test"}}]}"""

        NodePrewarmer.warm(config)
        val deadline = System.currentTimeMillis() + 10_000
        while (seen.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // A second warm right after the first must add no connection within the following second.
        NodePrewarmer.warm(config)
        Thread.sleep(1_000)
        // The single handshake used the first node's SNI and path, with the Host header taken from
        // its ws headers.
        assertEquals(listOf(listOf("sni.test", "GET /warm HTTP/1.1", "Host: front.test")), seen)
        server.close()
    }
}
