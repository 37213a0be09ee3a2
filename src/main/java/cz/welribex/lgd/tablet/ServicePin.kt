package cz.welribex.lgd.tablet

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Validation and salted PBKDF2 for the service-menu PIN.
 *
 * It is stored as `base64(salt):base64(hash)`; the PIN itself never hits disk.
 */
object ServicePin {
    /** A PIN is 4-8 ASCII digits. */
    fun valid(pin: String): Boolean = pin.length in 4..8 && pin.all { it in '0'..'9' }

    /**
     * A fresh 16-byte random salt per call, so equal PINs store different values.
     */
    fun hash(
        pin: String,
        salt: ByteArray = ByteArray(16).also { SecureRandom().nextBytes(it) },
    ): String {
        val encoder = Base64.getEncoder()
        return "${encoder.encodeToString(salt)}:${encoder.encodeToString(derive(pin, salt))}"
    }

    /**
     * True only for a stored value carrying BOTH base64 members of the
     * `salt:digest` shape that matches [pin]. Anything else rejects rather than matches.
     */
    fun matches(
        pin: String,
        stored: String?,
    ): Boolean {
        // A null stored value, meaning no PIN is set, never matches.
        val parts = stored?.split(":") ?: return false
        if (parts.size != 2) return false
        return try {
            val decoder = Base64.getDecoder()
            // Compares the derived and stored digests without early exit.
            MessageDigest.isEqual(derive(pin, decoder.decode(parts[0])), decoder.decode(parts[1]))
        } catch (e: IllegalArgumentException) {
            // Bad base64 in either part rejects instead of throwing.
            false
        }
    }

    private fun derive(
        pin: String,
        salt: ByteArray,
    ): ByteArray =
        SecretKeyFactory
            .getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, 256))
            .encoded

    // PBKDF2-HMAC-SHA256 iteration count.
    private const val ITERATIONS = 100_000
}
