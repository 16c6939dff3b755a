/*
 * Serves a local HTTP API whose first base answers 503 and whose second returns base64 of two
 * vless lines. The tests check that SubFetch.fetch decrypts the token into the id, sends it in the
 * path with device headers, and fails over between bases. They also check that it remembers the
 * base that worked and parses usage and a name from the reply headers. Further cases cover a bad
 * token, empty Domains, and the base count and ping helpers.
 */
package vpn.paradox.app.core

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubFetchTest {
    /**
     * The handler reads these four values back as the x-hwid, x-device-os, x-ver-os and
     * x-device-model headers.
     */
    private val device = SubFetch.DeviceHeaders("hw-1", "android", "15", "Pixel 9")
    private val requests = mutableListOf<String>()
    private var replyHeaders = mapOf<String, String>()
    private lateinit var server: HttpServer
    private lateinit var bases: List<String>

    /** The token as a vpn:// link carries it: an id encrypted under IdCrypt's key. */
    private fun token(id: String): String {
        // Reverses IdCrypt.decrypt. A random 12-byte IV is joined to the AES-GCM ciphertext with
        // its 128-bit tag, then URL-safe base64 encoded without padding.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(IdCrypt.KEY, "AES"), GCMParameterSpec(128, iv))
        return Base64.getUrlEncoder().withoutPadding().encodeToString(iv + cipher.doFinal(id.toByteArray()))
    }

    @Before
    fun startApi() {
        // Port 0 takes a free port, and backlog 0 leaves the system default.
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        // One handler serves every path and logs the raw path plus the four device headers. Paths
        // under /down/ get 503 with no body, which is the -1 length.
        server.createContext("/") { ex ->
            val h = ex.requestHeaders
            requests.add("${ex.requestURI.rawPath} ${h.getFirst("x-hwid")} ${h.getFirst("x-device-os")} " +
                "${h.getFirst("x-ver-os")} ${h.getFirst("x-device-model")}")
            if (ex.requestURI.path.startsWith("/down/")) {
                ex.sendResponseHeaders(503, -1)
            } else {
                replyHeaders.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
                val body = Base64.getEncoder().encode("vless://node-1\nvless://node-2".toByteArray())
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            ex.close()
        }
        server.start()
        val root = "http://127.0.0.1:${server.address.port}"
        // The failing base is listed first, so a fetch starting at index 0 must fail over to the
        // second.
        bases = listOf("$root/down/", "$root/sub/")
        Domains.setBases(bases)
    }

    @After
    fun stopApi() = server.stop(0)

    @Test
    fun fetchFailsOverAndPrefersTheBaseThatWorked() {
        replyHeaders = mapOf(
            "subscription-userinfo" to "upload=10; download=20; total=300; expire=1900000000",
            "content-disposition" to "attachment; filename*=UTF-8''My%20Sub",
            "profile-title" to "Title",
        )
        // Starting at index 0, the request hits /down/, gets 503, then succeeds on /sub/, both
        // times with the decrypted id in the path.
        val result = SubFetch.fetch(token("alice,42"), 5_000, 0, device)
        assertEquals(listOf("/down/alice,42 hw-1 android 15 Pixel 9", "/sub/alice,42 hw-1 android 15 Pixel 9"), requests)
        // Counts and expiry come from subscription-userinfo. The name is the percent-decoded
        // filename* of content-disposition, which wins over profile-title. bodyBase64 is checked
        // separately below.
        assertEquals(SubFetch.Result(10, 20, 300, 1900000000, "My Sub", result.bodyBase64), result)
        assertEquals("vless://node-1\nvless://node-2", String(android.util.Base64.decode(result.bodyBase64, 0)))

        requests.clear()
        // -1 lets SubFetch choose, and it starts at the base that last worked, so only /sub/ is
        // requested.
        SubFetch.fetch(token("alice,42"), 5_000, -1, device)
        assertEquals(1, requests.size) // the base that worked goes first
        SubFetch.fetch(token("alice,42"), 5_000, 0, device)
        // requests[0] is that /sub/ call. The fetch with index 0 starts at /down/ again, so that
        // request is second.
        assertTrue(requests[1].startsWith("/down/")) // an explicit base wins over it
    }

    @Test
    fun nameFallsBackToProfileTitleThenCustomer() {
        // Without content-disposition, profile-title is used with its spaces trimmed.
        replyHeaders = mapOf("profile-title" to " Title ")
        assertEquals("Title", SubFetch.fetch(token("alice,42"), 5_000, 1, device).name)
        replyHeaders = emptyMap()
        // With no name header, the name is the text before the comma in the id. Here the id is
        // itself URL-safe base64 of that pair, and fetch must decode it first.
        val encodedId = Base64.getUrlEncoder().withoutPadding().encodeToString("bob,7".toByteArray())
        assertEquals("bob", SubFetch.fetch(token(encodedId), 5_000, 1, device).name)
    }

    @Test
    fun fetchFailsOnABadTokenOrWithoutBases() {
        // A reversed token fails to decode or decrypt, and the failure comes before any request is
        // sent.
        assertThrows(Exception::class.java) { SubFetch.fetch(token("alice,42").reversed(), 5_000, 1, device) }
        assertTrue(requests.isEmpty())
        Domains.setBases(emptyList())
        val e = assertThrows(Exception::class.java) { SubFetch.fetch(token("alice,42"), 5_000, -1, device) }
        assertEquals("subfetch: no subscription bases", e.message)
    }

    @Test
    fun basesAreCountedAndPinged() {
        assertEquals(2, SubFetch.baseCount())
        // Index 2 is past the two bases, so the result is -1.
        assertEquals(-1, SubFetch.pingBase(2, 1_000))
        assertEquals(-1, SubFetch.pingBase(0, 1_000)) // nothing listens on 127.0.0.1:443
        ServerSocket(443, 1, InetAddress.getByName("127.0.0.1")).use {
            // Once a socket listens on 443, the result is zero or more.
            assertTrue(SubFetch.pingBase(0, 1_000) >= 0)
        }
    }
}
