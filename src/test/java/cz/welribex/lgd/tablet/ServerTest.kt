/*
 * Robolectric tests of the server setup screen and of app updates, run against a local HTTPS
 * ConsoleServer. Each test builds a tablet state through Host helpers (owner, stored PIN, "server"
 * preference), launches MainActivity and drives its views or its WebView client by hand. Update
 * tests fake Android's signer and archive checks through PackageManager shadows, then play the
 * installer by broadcasting a status. Host.prefs, the "tablet_updates" preferences and
 * HostPolicyManager's shared state carry between steps, so stop() clears what outlives a test.
 */
package cz.welribex.lgd.tablet

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.view.WindowManager
import android.webkit.CookieManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import console.ConsoleServer
import console.Release
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.time.Duration
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** Server settings and updates against the console server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostPolicyManager::class, DrawingWebView::class])
class ServerTest {
    /**
     * One PIN serves both for creating it and for unlocking, so settings() and releaseServer()
     * must use the same value.
     */
    private val pin = "1357"
    /**
     * ConsoleServer creates this key store with keytool when it is missing, and plainServer reads
     * the same file, so plainServer needs a ConsoleServer to have started first.
     */
    private val keys = File("target/test-console.p12")
    /**
     * The last server started, kept so stop() can shut it down even after a failed assertion.
     */
    private var console: ConsoleServer? = null

    @After
    fun stop() {
        // Null in tests that never start a server.
        console?.stop()
        // HostPolicyManager is read through its companion (installed, reset), so its state
        // outlives one test instance.
        HostPolicyManager.reset()
    }

    /** The stand-in on a free port, offering version [release] when given. */
    private fun console(release: Long? = null): ConsoleServer {
        // 4096 bytes counting 0..255 and wrapping through toByte (index 300 gives 44). Only the
        // digest matters, because signedRelease fakes the package check.
        val apk = release?.let { File.createTempFile("release", ".apk").apply { writeBytes(ByteArray(4096) { it.toByte() }) } }
        // Port 0 lets the OS pick a free port, which port reports back.
        return ConsoleServer(0, keys, apk?.let { Release(it, release) }).start().also { console = it }
    }

    private val ConsoleServer.origin get() = "https://127.0.0.1:$port"

    /**
     * Where the update code keeps installer session ids ("committing", "user_install_session").
     */
    private fun updates() = Host.app.getSharedPreferences("tablet_updates", Context.MODE_PRIVATE)

    /** Plays Android's view of the installed app and of the downloaded APK, both with one signer. */
    private fun signedRelease(version: Long) {
        // The same SigningInfo goes to the installed app and to the archive, so their signers
        // match.
        val signers = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature("0102"))) }
        val packages = shadowOf(Host.app.packageManager)
        packages.getInternalMutablePackageInfo(Host.app.packageName).signingInfo = signers
        // Robolectric answers archive info only for this path, so the app must download the APK to
        // exactly this file.
        packages.setPackageArchiveInfo(File(Host.app.cacheDir, "tablet-update.apk").path, PackageInfo().apply {
            packageName = Host.app.packageName; longVersionCode = version; signingInfo = signers
        })
    }

    /** What the console CA install leaves behind: the console trusted as a user CA. */
    private fun trust(server: ConsoleServer) {
        Host.app.getSystemService(DevicePolicyManager::class.java)
            .installCaCert(ComponentName(Host.app, AdminReceiver::class.java), server.certificate.encoded)
    }

    /** An owner tablet with a PIN that trusts the stand-in, which offers a signed version 10. */
    private fun releaseServer(): ConsoleServer {
        // Version 10 is offered, and signedRelease(10) below makes the downloaded archive report
        // the same version.
        val server = console(release = 10)
        Host.makeOwner()
        trust(server)
        signedRelease(10)
        // With a PIN stored, launch opens the unlock screen rather than PIN creation.
        PinStore(Host.prefs).create(pin)
        return server
    }

    /**
     * Fills the setup fields, clicks Connect and waits until the button is enabled again, which
     * happens once the attempt ends. It returns the status text.
     */
    private fun MainActivity.connect(server: String, fingerprint: String = ""): String {
        findViewById<EditText>(R.id.setup_server).setText(server)
        // An empty fingerprint means none is given, which the failure test expects to give
        // setup_certificate_error.
        findViewById<EditText>(R.id.setup_fingerprint).setText(fingerprint)
        val button = findViewById<Button>(R.id.setup_connect)
        button.performClick()
        Host.waitFor { button.isEnabled }
        // After a successful connect the status view can be gone; null?.text.toString() then
        // returns "null".
        return findViewById<TextView?>(R.id.setup_status)?.text.toString()
    }

    /** Unlocks a new owner tablet with no server, which opens the server settings. */
    private fun settings(): MainActivity {
        // No "server" preference is set, so unlocking leads to the server settings.
        Host.makeOwner()
        PinStore(Host.prefs).create(pin)
        val activity = Host.launch().get()
        Host.submitPin(activity, pin)
        val connect = activity.findViewById<Button>(R.id.setup_connect)
        // Connect being enabled marks the settings as ready for input.
        Host.waitFor { connect.isEnabled }
        return activity
    }

    /**
     * Plays PackageInstaller's status broadcast for a session. It is addressed to the app package
     * so its receiver gets it, and idle() lets the receiver run before the assertions.
     */
    private fun result(action: String, session: Int) {
        Host.app.sendBroadcast(Intent(action).setPackage(Host.app.packageName)
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        Host.idle()
    }

    @Test
    fun connectingWithTheFingerprintInstallsTheCaSavesTheServerAndLoadsThePage() {
        val server = console()
        val activity = settings()
        // The fingerprint is given uppercase in colon pairs ("ab12…" becomes "AB:12:…"), so this
        // checks that the field accepts that form.
        activity.connect("127.0.0.1:${server.port}", server.fingerprint.uppercase().chunked(2).joinToString(":"))
        // Compared as lists because arrays compare by identity. Exactly one certificate, the
        // server's, is expected.
        assertEquals(listOf(server.certificate.encoded.toList()), HostPolicyManager.installed)
        assertEquals(server.origin, Host.prefs.getString("server", null))
        assertNull(activity.findViewById(R.id.setup_screen))
        assertEquals("${server.origin}/tablet", activity.web!!.url)
    }

    @Test
    fun serverSettingsExplainEachFailureAndCloseAfterFiveMinutes() {
        val server = console()
        val address = "127.0.0.1:${server.port}"
        val activity = settings()
        // No fingerprint given.
        assertEquals(activity.getString(R.string.setup_certificate_error), activity.connect(address))
        // 64 hex digits in the right form that match no certificate; only the message prefix is
        // fixed, since the formatted detail follows it.
        assertTrue(activity.connect(address, "ab".repeat(32)).startsWith(activity.getString(R.string.setup_ca_failed, "")))
        // An address with a path is refused.
        assertEquals(activity.getString(R.string.setup_bad_server), activity.connect("$address/tablet"))
        assertEquals(activity.getString(R.string.setup_bad_fingerprint), activity.connect(address, "abcd"))
        // Once the server is stopped, the same address is unreachable.
        server.stop()
        assertEquals(activity.getString(R.string.setup_unreachable), activity.connect(address))
        // The same certificate and the real fingerprint, so only the page check can fail.
        val plain = plainServer(server.certificate.encoded)
        try {
            assertEquals(activity.getString(R.string.setup_wrong_page), activity.connect("127.0.0.1:${plain.address.port}", server.fingerprint))
        } finally {
            // Stopped in finally so the server is shut even when the assertion fails.
            plain.stop(0)
        }
        // No failed attempt saves a server.
        assertNull(Host.prefs.getString("server", null))
        // Five idle minutes on the main looper close the settings and return to the PIN screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        assertNull(activity.findViewById(R.id.setup_screen))
        assertNotNull(activity.findViewById(R.id.pin_screen))
    }

    /** A server with the stand-in's certificate whose /tablet is plain text. */
    private fun plainServer(certificate: ByteArray) = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Must equal ConsoleServer's key store password to open the same file.
        val password = "console".toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, password) } }
        val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(factory.keyManagers, null, null) })
        // Content length -1 sends no body, so the page is empty text/plain rather than HTML.
        createContext("/tablet") { it.responseHeaders.set("Content-Type", "text/plain"); it.sendResponseHeaders(200, -1); it.close() }
        // Serves the real certificate so the CA step can pass.
        createContext("/lgd-ca.crt") { it.sendResponseHeaders(200, certificate.size.toLong()); it.responseBody.write(certificate); it.close() }
        start()
    }

    @Test
    fun theOwnerUpdatesInTheBackgroundOnceThePageIsIdle() {
        val server = releaseServer()
        // With a server saved, launch goes straight to the page.
        Host.prefs.edit().putString("server", server.origin).apply()
        CookieManager.getInstance().setCookie("${server.origin}/tablet", "lgd_tablet=abc")
        val controller = Host.launch()
        val activity = controller.get()
        Host.waitFor { activity.web != null }
        controller.windowFocusChanged(true)
        val web = activity.web!!
        // The page callbacks are called by hand, so the app sees one full page load.
        web.webViewClient.onPageStarted(web, web.url, null)
        web.webViewClient.onPageFinished(web, web.url); Host.idle()
        // The DrawingWebView shadow records the last script passed to evaluateJavascript and its
        // callback.
        val page = Shadow.extract<DrawingWebView>(web)
        // evaluateJavascript results are JSON, so a string arrives quoted. This reports the page
        // in its player state.
        page.lastEvaluatedJavascriptCallback.onReceiveValue("\"player\""); Host.idle()
        // Steps the looper 500 ms at a time until the app evaluates its next script, one starting
        // with location.origin.
        Host.waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); page.lastEvaluatedJavascript.startsWith("location.origin") }
        // By then the release is already staged in one installer session.
        assertEquals(1, Host.app.packageManager.packageInstaller.mySessions.size)
        // Answering true lets the commit go ahead.
        page.lastEvaluatedJavascriptCallback.onReceiveValue("true"); Host.idle()
        // -1 if the key is missing, which would fail the comparison below.
        val session = updates().getInt("committing", -1)
        assertEquals(Host.app.packageManager.packageInstaller.mySessions.single().sessionId, session)
        result(UpdateReceiver.RESULT, session)
        // A success result clears the pending commit.
        assertFalse(updates().contains("committing"))
    }

    @Test
    fun aReleaseWhoseDigestDiffersStagesNothing() {
        val server = releaseServer()
        assertThrows(IllegalArgumentException::class.java) {
            // A digest of 64 zeros cannot match the served APK, so staging must throw.
            TabletRelease.stage(Host.app, server.origin, TabletRelease.Offer(10, "0".repeat(64)))
        }
        // The failed stage leaves no installer session.
        assertTrue(Host.app.packageManager.packageInstaller.mySessions.isEmpty())
    }

    @Test
    fun thePinScreenOffersTheReleaseAndCommitsIt() {
        val server = releaseServer()
        // With station_paired false, the PIN screen shows the update panel.
        Host.prefs.edit().putString("server", server.origin).putBoolean("station_paired", false).apply()
        val activity = Host.launch().get()
        val panel = activity.findViewById<LinearLayout>(R.id.pin_updates)
        Host.waitFor { Host.texts(panel).contains(activity.getString(R.string.update_offer)) }
        assertTrue(Host.texts(panel).contains(activity.getString(R.string.update_available)))
        // The panel's button, here the update offer.
        Host.find(panel, Button::class.java)!!.performClick()
        Host.waitFor { Host.texts(panel).contains(activity.getString(R.string.update_installing)) }
        // While installing, the window does not take touches.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0)
        // The session the user-started install wrote, answered on StartupUpdates.RESULT.
        result(StartupUpdates.RESULT, updates().getInt("user_install_session", -1))
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        assertTrue(StartupUpdates.replaced(activity))
    }

    @Test
    fun aFailedUpdateCheckOffersARetry() {
        // Nothing in the test listens on this address, so the update check fails.
        Host.prefs.edit().putString("server", "https://127.0.0.1:9").apply()
        val activity = Host.launch().get()
        // Without owner status, launch shows the provisioning guide and its update panel.
        val panel = activity.findViewById<LinearLayout>(R.id.provision_updates)
        Host.waitFor { Host.texts(panel).contains(activity.getString(R.string.update_check_retry)) }
        assertTrue(Host.texts(panel).contains(activity.getString(R.string.update_check_failed)))
    }

    @Test
    fun afterAnUpdateTheKioskReopensAndThePinScreenSaysUpdatedUntilTheNextGoodPin() {
        Host.makeOwner()
        PinStore(Host.prefs).create(pin)
        // The installed app now reports version 10, named "1.6".
        shadowOf(Host.app.packageManager).getInternalMutablePackageInfo(Host.app.packageName).apply { longVersionCode = 10; versionName = "1.6" }
        // The broadcast Android sends after the app is replaced; the receiver must start
        // MainActivity again.
        UpdateReceiver().onReceive(Host.app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertEquals(MainActivity::class.java.name, shadowOf(Host.app).nextStartedActivity.component!!.className)
        val activity = Host.launch().get()
        assertEquals(activity.getString(R.string.updated_version, "1.6"), activity.findViewById<TextView>(R.id.pin_version).text)
        // A wrong PIN keeps the "updated" notice.
        Host.submitPin(activity, "0000")
        assertTrue(Host.prefs.contains("updated_version"))
        // Only a good PIN clears it.
        Host.submitPin(activity, pin)
        assertFalse(Host.prefs.contains("updated_version"))
    }
}
