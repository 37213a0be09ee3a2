/*
 * Converts SHA-256 fingerprints between forms. normalize turns user input into the same lowercase
 * hex that of produces, so the two can be compared as plain strings, and display groups the hex
 * for reading.
 */
package cz.welribex.lgd.tablet

import java.security.MessageDigest
import java.util.Locale

/**
 * Fingerprint normalization, SHA-256, and display grouping.
 */
object Fingerprint {

    /** The canonical form: 64 lowercase hex chars. Accepts other spellings
     *  too (uppercase, whitespace, colon separators) and rejects anything
     *  that is not a SHA-256 fingerprint. */
    fun normalize(input: String): String? {
        val hex = buildString {
            for (ch in input) {
                if (ch.isWhitespace() || ch == ':') continue  // display grouping
                append(ch)
            }
        }.lowercase()
        // For example, 32 colon-separated uppercase pairs strip down to 64 characters and pass;
        // any other length returns null.
        if (hex.length != 64) return null
        if (!hex.all { it in '0'..'9' || it in 'a'..'f' }) return null
        return hex
    }

    /** SHA-256 over the DER encoding, as lowercase hex. */
    fun of(encoded: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(encoded)
            .joinToString("") { "%02x".format(it) }

    /** The same digest uppercased and grouped four characters apart, for a
     *  human to compare. */
    fun display(hex: String): String =
        hex.uppercase().chunked(4).joinToString(" ")
}
