package cz.welribex.lgd.tablet

import android.widget.TextView
import java.security.cert.X509Certificate

/**
 * Runs after the certificate step; a null authority skips CA installation and setup continues.
 */
internal class ConnectAfterCertificate(
    private val authority: X509Certificate?,
    private val activity: MainActivity,
    private val status: TextView,
    private val server: String,
) : () -> Unit {
    override fun invoke() {
        val certificate = authority
        if (certificate != null) {
            // Install the server's CA certificate; any failure counts as not installed.
            val installed =
                runCatching { Kiosk.installCa(activity, certificate.encoded) }
                    .getOrDefault(false)
            if (!installed) {
                // Show the reason rather than going blank.
                status.text = activity.getString(R.string.setup_ca_failed, "installCaCert")
                // Setup stops here, so the server is not saved.
                activity.releaseIdle(activity.web)
                return
            }
        }
        activity.removeServerPanel()
        // Read both before origin is reassigned below; after that they would always be false.
        val firstServer = activity.origin == null
        val changedServer = server != activity.origin
        if (changedServer) {
            // A different server drops the earlier station pairing.
            activity.prefs.edit().putBoolean("station_paired", false).apply()
        }
        activity.prefs.edit().putString("server", server).apply()
        activity.origin = server
        activity.grantStationSetup()
        val pending = activity.stationSetup.pending()
        if (firstServer && pending != null && pending.server == server) {
            // First setup may complete authorization automatically.
            // Any replacement identity stays pending until the operator
            // deliberately confirms that workplace change.
            activity.authorizeTicket(pending)
        } else if (pending != null && pending.server != server) {
            // A ticket for another server can never apply here, so it is dropped.
            activity.stationSetup.clear()
        }
        activity.showTablet()
    }
}
