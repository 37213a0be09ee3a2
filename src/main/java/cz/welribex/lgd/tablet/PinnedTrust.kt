package cz.welribex.lgd.tablet

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/**
 * Trusts a server chain only if it contains a certificate whose fingerprint
 * matches [pin]; the system trust store is not consulted. The leaf must be
 * valid and, unless it is the pinned certificate itself, signed by it.
 */
class PinnedTrust(
    private val pin: String,
) : X509TrustManager {
    override fun checkServerTrusted(
        chain: Array<out X509Certificate>,
        authType: String,
    ) {
        // Each certificate's fingerprint is checked, so the pinned one may be anywhere in the
        // chain.
        val pinned = chain.firstOrNull { Fingerprint.of(it.encoded) == pin }
            ?: throw CertificateException("the pinned certificate is not in the chain")
        val leaf = chain.first()
        leaf.checkValidity()
        // The pinned certificate stands in for trust here, so only prove it
        // actually issued the leaf — not that it is a CA or in any trust store.
        if (leaf !== pinned) leaf.verify(pinned.publicKey)
    }

    override fun checkClientTrusted(
        chain: Array<out X509Certificate>,
        authType: String,
    ) {
        // Only server authentication is supported; every client chain is refused.
        throw CertificateException("client certificates are not used")
    }

    /**
     * Empty, so no issuer list is advertised to peers.
     */
    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}
