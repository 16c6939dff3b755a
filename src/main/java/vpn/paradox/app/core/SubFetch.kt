package vpn.paradox.app.core

import android.util.Base64
import android.util.Log
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL

/**
 * Fetches a subscription body from the configured API bases (`Domains`) with Android's
 * `HttpURLConnection`: GET base + decrypted id.
 *
 * Try order: the preferred base (explicit selection or the one that last worked) first,
 * then the rest, capped at [MAX_FAILOVER] attempts.
 */
object SubFetch {

    private const val TAG = "ParadoxFetch"
    private const val MAX_FAILOVER = 5

    data class Result(
        val uploadBytes: Long,
        val downloadBytes: Long,
        val totalBytes: Long,
        val expireUnix: Long, // unix seconds, 0 if unknown
        val name: String,
        val bodyBase64: String,
    )

    /** Index of the base that last responded, so the next call tries it first. */
    @Volatile
    private var lastGoodBase: Int = -1

    /** How many bases are defined. */
    fun baseCount(): Int = Domains.bases().size

    /** TCP-connect "ping" to base [index]'s host:443 (no HTTP request is sent).
     *  Returns ms or -1. */
    fun pingBase(index: Int, timeoutMs: Int): Int {
        val bases = Domains.bases()
        // An out-of-range index gives -1, the same as a failed connect.
        if (index !in bases.indices) return -1
        return try {
            val host = URL(bases[index]).host
            val t0 = System.currentTimeMillis()
            // A non-positive timeout falls back to 3000 ms. The address is built after t0, so host
            // name resolution counts toward the measured time. `use` closes the socket on both
            // success and failure.
            java.net.Socket().use { it.connect(InetSocketAddress(host, 443), timeoutMs.takeIf { x -> x > 0 } ?: 3000) }
            (System.currentTimeMillis() - t0).toInt()
        } catch (e: Exception) {
            -1
        }
    }

    /**
     * Device identity headers sent with each subscription request
     * (`x-hwid`, `x-device-os`, `x-ver-os`, `x-device-model`).
     */
    data class DeviceHeaders(val hwid: String, val os: String, val ver: String, val model: String)

    /**
     * Fetches our API for the user [token] (the encrypted string passed in `vpn://`).
     * Decrypts it to get the raw id (also the subscription path segment), then GETs
     * `base + id`. [timeoutMs] applies to each base attempt. [baseIndex] = the
     * base index the user last selected (or -1 for "use auto-chosen lastGoodBase").
     */
    fun fetch(token: String, timeoutMs: Int, baseIndex: Int, device: DeviceHeaders): Result {
        val id = IdCrypt.decrypt(token)
        val bases = Domains.bases()
        if (bases.isEmpty()) throw Exception("subfetch: no subscription bases")

        // Customer name is used as the profile name when the response carries none.
        val custName = customerName(id)
        Log.i(TAG, "fetch: hwid=${device.hwid} model='${device.model}' os=${device.os}/${device.ver}")

        // Preferred base: the explicit user selection if set, otherwise the auto-chosen
        // one (lastGoodBase). Tried first, then fail over to the rest — fetchOrder puts
        // it first and includes ALL domains.
        val preferred = if (baseIndex >= 0) baseIndex else lastGoodBase
        // Fail over at most MAX_FAILOVER domains (the preferred one counts, so up to 4
        // remaining fallbacks) instead of trying every mirror. With 8 bases and preferred=6,
        // the order after the cap is [6, 0, 1, 2, 3].
        val order = fetchOrder(bases.size, preferred).take(MAX_FAILOVER)
        Log.i(
            TAG,
            "fetch: id=${id.take(6)}… bases=${bases.size} trying=${order.size} lastGood=$lastGoodBase customer=$custName",
        )
        var lastErr: Exception? = null
        for (i in order) {
            // The host is only used for logging. A malformed base logs as "?", and fetchOne's own
            // URL failure is caught below like any other.
            val host = try { URL(bases[i]).host } catch (_: Exception) { "?" }
            try {
                Log.i(TAG, "fetch: trying base[$i] host=$host")
                val r = fetchOne(bases[i] + id, timeoutMs, custName, device)
                // Written only on success, so failed attempts never clear it. It is @Volatile so
                // calls on other threads see the update.
                lastGoodBase = i
                Log.i(
                    TAG,
                    "fetch: OK via host=$host bodyBytes(b64)=${r.bodyBase64.length} expire=${r.expireUnix}",
                )
                return r
            } catch (e: Exception) {
                lastErr = e
                Log.w(TAG, "fetch: base[$i] host=$host FAILED: ${e.message}")
            }
        }
        // bases is non-empty, so order has at least one entry and lastErr is always set when the
        // loop ends. The caller gets the last base's error.
        throw lastErr ?: Exception("subfetch: all bases failed")
    }

    // Read timeout cap inside fetchOne — a slow first read must still fail fast so the
    // failover loop can try the next domain.
    private const val READ_TIMEOUT_CAP_MS = 8000

    /**
     * One GET to [urlStr] with the device headers; the name comes from the response
     * headers, falling back to [fallbackName].
     */
    private fun fetchOne(urlStr: String, timeoutMs: Int, fallbackName: String, device: DeviceHeaders): Result {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        conn.connectTimeout = 3000
        // A non-positive timeoutMs means 20000 ms, and the result is capped at
        // READ_TIMEOUT_CAP_MS. So 30000 gives 8000, 5000 gives 5000, and 0 gives 8000.
        conn.readTimeout = minOf(if (timeoutMs > 0) timeoutMs else 20_000, READ_TIMEOUT_CAP_MS)
        conn.requestMethod = "GET"
        conn.setRequestProperty("User-Agent", "HiddifyNext/4.0.0(android) like ClashMeta v2ray sing-box")
        conn.setRequestProperty("Accept", "*/*")
        if (device.hwid.isNotBlank()) conn.setRequestProperty("x-hwid", device.hwid)
        if (device.os.isNotBlank()) conn.setRequestProperty("x-device-os", device.os)
        if (device.ver.isNotBlank()) conn.setRequestProperty("x-ver-os", device.ver)
        if (device.model.isNotBlank()) conn.setRequestProperty("x-device-model", device.model)
        try {
            val code = conn.responseCode
            Log.i(TAG, "fetchOne: ${conn.url.host} → HTTP $code")
            if (code / 100 != 2) throw Exception("subfetch: status $code")

            val body = conn.inputStream.readBytes()
            if (body.isEmpty()) throw Exception("subfetch: empty body")

            val usage = parseUserInfo(conn.getHeaderField("subscription-userinfo"))
            // Content-Disposition wins over profile-title for naming.
            val cd = parseContentDispositionFilename(conn.getHeaderField("content-disposition"))
            val profileTitle = conn.getHeaderField("profile-title")?.trim().orEmpty()
            // A header that is blank after trimming counts as absent, so the next source is used.
            val name = cd.ifEmpty { profileTitle }.ifEmpty { fallbackName }
            Log.i(TAG, "fetchOne: name cd='$cd' title='$profileTitle' fallback='$fallbackName' -> '$name'")

            val raw = tryDecodeBody(body)
            return Result(usage[0], usage[1], usage[2], usage[3], name, Base64.encodeToString(raw, Base64.NO_WRAP))
        } finally {
            conn.disconnect()
        }
    }

    /** Prefer [preferred] (last known-good) first, then the rest in declared order.
     *  Every base is in the order; MAX_FAILOVER is applied at the call site ([fetch])
     *  to cap how many get tried. */
    private fun fetchOrder(n: Int, preferred: Int): List<Int> {
        val order = ArrayList<Int>(n)
        if (preferred in 0 until n) order.add(preferred)
        // An out-of-range preferred index, such as -1, is never added and never excluded, so the
        // result is every base in declared order. With n=3 and preferred=2 the result is [2, 0,
        // 1].
        for (i in 0 until n) if (i != preferred) order.add(i)
        return order
    }

    /** Parses a `subscription-userinfo: upload=N; download=N; total=N; expire=UNIX` header into
     *  [upload, download, total, expireUnix]. Missing/unparseable fields stay 0. */
    private fun parseUserInfo(header: String?): LongArray {
        val out = longArrayOf(0, 0, 0, 0)
        if (header.isNullOrBlank()) return out
        for (part in header.split(";")) {
            // limit=2 keeps any further '=' in the value, which then fails toLongOrNull and skips
            // the field.
            val kv = part.trim().split("=", limit = 2)
            if (kv.size != 2) continue
            val v = kv[1].trim().toLongOrNull() ?: continue
            // Keys are matched case-insensitively, and a later duplicate overwrites an earlier
            // one. Negative usage values are ignored, but expire keeps any parsed value.
            // "upload=5; total=-1; expire=17" gives [5, 0, 0, 17].
            when (kv[0].trim().lowercase()) {
                "upload" -> if (v >= 0) out[0] = v
                "download" -> if (v >= 0) out[1] = v
                "total" -> if (v >= 0) out[2] = v
                "expire" -> out[3] = v
            }
        }
        return out
    }

    /**
     * Best-effort body normalization: a base64-encoded plain subscription becomes the
     * actual config text here (so the outer import sees real schemes); anything starting
     * with `{` or `[`, or not decoding to known schemes, passes through verbatim.
     */
    private fun tryDecodeBody(body: ByteArray): ByteArray {
        val trimmed = String(body).trimStart()
        // A body starting with '{' or '[' is returned untouched, with no base64 attempt.
        if (trimmed.startsWith("{") || trimmed.startsWith("[")) return body
        val compact = String(body).filter { it != '\n' && it != '\r' && it != ' ' && it != '\t' }
        // Standard alphabet first, then URL-safe. A decode is kept only if it contains a known
        // scheme; otherwise the original bytes are returned.
        for (flags in intArrayOf(Base64.DEFAULT, Base64.URL_SAFE)) {
            try {
                val decoded = Base64.decode(compact, flags)
                if (looksLikeSub(decoded)) return decoded
            } catch (_: Exception) {
                // not base64 in this variant — try next
            }
        }
        return body
    }

    private fun looksLikeSub(b: ByteArray): Boolean {
        val s = String(b)
        return listOf(
            "vmess://", "vless://", "trojan://", "ss://",
            "hysteria2://", "hy2://", "tuic://", "wireguard://",
        ).any { s.contains(it) }
    }

    /**
     * The customer name derived from the id: the `name` in `name,code`, taken from the
     * base64-decoded id if a prefix of it decodes to such a string, otherwise from the
     * raw id.
     */
    private fun customerName(plainId: String): String {
        val trimmed = plainId.trim()
        // 1) The name may be base64'd: find the longest base64 prefix that decodes to a
        //    "name,code" string and take the name before the comma.
        for (len in trimmed.length downTo 4) {
            try {
                val decoded = String(Base64.decode(trimmed.substring(0, len), Base64.URL_SAFE or Base64.NO_PADDING))
                val comma = decoded.indexOf(',')
                if (comma > 0 && decoded.substring(0, comma).all { it.code in 0x20..0x7E }) {
                    return decoded.substring(0, comma).trim()
                }
            } catch (_: Exception) {}
        }
        // 2) Already plain `name,code` → name is before the first comma.
        val comma = trimmed.indexOf(',')
        // With no comma, or a comma at index 0, the whole trimmed id is the name.
        return if (comma > 0) trimmed.substring(0, comma).trim() else trimmed
    }

    /** Content-Disposition naming: `filename*=UTF-8''name`, then `filename="name"`.
     *  Empty if absent. */
    private fun parseContentDispositionFilename(cd: String?): String {
        if (cd.isNullOrBlank()) return ""
        // The extended form is tried first. Its value stops at a quote, apostrophe or semicolon
        // and is percent-decoded, which also turns '+' into a space. If decoding throws, the raw
        // value is kept.
        Regex("filename\\*\\s*=\\s*(?:UTF-8'')?\"?([^\"';]+)\"?", RegexOption.IGNORE_CASE)
            .find(cd)?.let { m ->
                val v = m.groupValues[1].trim()
                return runCatching { java.net.URLDecoder.decode(v, "UTF-8") }.getOrElse { v }
            }
        // The plain filename is returned as-is, with no percent-decoding.
        Regex("filename\\s*=\\s*\"?([^\"';]+)\"?", RegexOption.IGNORE_CASE)
            .find(cd)?.let { return it.groupValues[1].trim() }
        return ""
    }
}
