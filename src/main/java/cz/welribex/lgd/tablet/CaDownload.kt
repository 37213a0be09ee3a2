/*
 * Fetches the console's CA certificate from a fixed path on the given origin. The TLS connection
 * is trusted only through PinnedTrust, which is built from the expected fingerprint. The body is
 * then parsed as X.509, and its SHA-256 fingerprint must equal that same pin. fetch runs the
 * request and the checks, while readCapped limits how many bytes reach the parser.
 */
package cz.welribex.lgd.tablet

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext

/**
 * Downloads the console CA over TLS pinned to the expected fingerprint via
 * [PinnedTrust], then checks the downloaded certificate against that same
 * fingerprint.
 */
object CaDownload {

    /** Cap on the certificate bytes we accept. */
    private const val MAX_BYTES = 64 * 1024

    /** Download the CA from `origin` (scheme://host:port) over TLS pinned to
     *  `pin`. Blocking network call -- off the main thread. Throws on
     *  network error or on any length/fingerprint check failing. */
    fun fetch(origin: String, pin: String): X509Certificate {
        val tls = SSLContext.getInstance("TLS")
        tls.init(null, arrayOf(PinnedTrust(pin)), null)
        val conn = (URL("$origin/lgd-ca.crt").openConnection() as HttpsURLConnection).apply {
            sslSocketFactory = tls.socketFactory
            connectTimeout = 10_000
            readTimeout = 10_000
            // Redirects are not followed, so a 3xx reply fails at the status check below instead
            // of leaving the pinned origin.
            instanceFollowRedirects = false
        }
        try {
            if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode}")
            val certBytes = conn.inputStream.use { it.readCapped() }
            val cert = CertificateFactory.getInstance("X.509")
                .generateCertificate(ByteArrayInputStream(certBytes)) as X509Certificate
            // The pin is compared as an exact string with the lowercase hex from Fingerprint.of,
            // so it must already be in the canonical form that Fingerprint.normalize returns.
            if (Fingerprint.of(cert.encoded) != pin) throw IOException("fingerprint mismatch")
            return cert
        } finally {
            conn.disconnect()
        }
    }

    private fun InputStream.readCapped(): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        while (true) {
            val n = read(buf)
            if (n < 0) break
            // The size is checked before writing, so a body of exactly 65536 bytes passes and one
            // more byte throws.
            if (out.size() + n > MAX_BYTES) throw IOException("certificate too large")
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }
}
