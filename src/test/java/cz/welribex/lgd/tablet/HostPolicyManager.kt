package cz.welribex.lgd.tablet

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDevicePolicyManager

/**
 * Plays what Robolectric's DevicePolicyManager leaves out: the user CA store (an installed CA
 * certificate is trusted for HTTPS from then on), the status bar and keyguard switches, and giving
 * up device ownership.
 */
@Implements(DevicePolicyManager::class)
class HostPolicyManager : ShadowDevicePolicyManager() {
    @Implementation
    fun installCaCert(admin: ComponentName?, certificate: ByteArray): Boolean {
        val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(certificate.inputStream()))
        }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory)
        installed += certificate.toList()
        return true
    }

    @Implementation
    fun setStatusBarDisabled(admin: ComponentName, disabled: Boolean) = true.also { statusBarDisabled = disabled }

    @Implementation
    fun setKeyguardDisabled(admin: ComponentName, disabled: Boolean) = true.also { keyguardDisabled = disabled }

    @Implementation
    fun clearDeviceOwnerApp(packageName: String) {
        setDeviceOwner(null)
    }

    companion object {
        val installed = mutableListOf<List<Byte>>()
        var statusBarDisabled = false
        var keyguardDisabled = false

        /** Back to the system's anchors alone. */
        fun reset() {
            installed.clear()
            HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getDefault().socketFactory)
        }
    }
}
