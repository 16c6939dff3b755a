package vpn.paradox.app.core

import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Decrypts the user token of a `vpn://` link into the raw id. The token is URL-safe base64
 * (padding optional) of a 12-byte IV followed by the AES-256-GCM ciphertext and its tag.
 */
object IdCrypt {

    private const val IV_BYTES = 12
    private const val TAG_BITS = 128

    /**
     * 64 hex digits read in pairs give the 32 bytes of an AES-256 key.
     */
    internal val KEY = "5f1c9a7e3b2d4c6a8e0f1a3b5c7d9e2f4a6b8c0d1e3f5a7b9c2d4e6f8a0b1c3d"
        .chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /** Throws if [token] is not valid base64 or does not decrypt under the key. */
    fun decrypt(token: String): String {
        // The URL decoder accepts the token with or without padding.
        val data = Base64.getUrlDecoder().decode(token.trim())
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(KEY, "AES"), GCMParameterSpec(TAG_BITS, data, 0, IV_BYTES))
        // The ciphertext starts after the 12-byte IV; doFinal throws if the 128-bit tag does not
        // match.
        return String(cipher.doFinal(data, IV_BYTES, data.size - IV_BYTES), Charsets.UTF_8)
    }
}
