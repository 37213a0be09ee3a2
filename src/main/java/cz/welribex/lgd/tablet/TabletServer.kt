/*
 * Tells whether an origin answers a HEAD request for /tablet with 200 and an HTML content type.
 * When authority is given, the connection trusts only that certificate, through a fresh in-memory
 * key store; otherwise the platform default trust applies.
 */
package cz.welribex.lgd.tablet

import java.io.IOException
import java.net.URL
import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

internal object TabletServer {
    @Throws(IOException::class)
    fun hasTabletPage(origin: String, authority: X509Certificate? = null): Boolean {
        val connection = URL("$origin/tablet").openConnection() as HttpsURLConnection
        return try {
            authority?.let {
                val key = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                    load(null, null)
                    // The key store holds just this one entry, so the server's chain must lead to
                    // this certificate.
                    setCertificateEntry("casino", it)
                }
                val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
                    init(key)
                }
                connection.sslSocketFactory = SSLContext.getInstance("TLS").apply {
                    init(null, trust.trustManagers, null)
                }.socketFactory
            }
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 8_000
            connection.readTimeout = 8_000
            // HEAD fetches no body, and because redirects are not followed, a 3xx response returns
            // false.
            connection.requestMethod = "HEAD"
            connection.setRequestProperty("Accept", "text/html")
            // "text/html; charset=utf-8" is cut to "text/html" and matches, while a missing header
            // gives null, and null compared with a non-null string is false.
            connection.responseCode == HttpsURLConnection.HTTP_OK &&
                connection.contentType?.substringBefore(';')?.trim().equals("text/html", ignoreCase = true)
        } finally {
            connection.disconnect()
        }
    }
}
