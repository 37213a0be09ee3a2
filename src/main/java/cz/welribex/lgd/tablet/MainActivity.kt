/*
 * Runs a locked-down tablet kiosk: one activity shows a configured server's tablet page in a
 * full-screen WebView, gated by a service PIN, device-owner kiosk enforcement and station pairing.
 * Startup runs onCreate, then onResume or focus, then checkManagedKiosk, then openAfterUpdate,
 * which picks the provisioning, PIN, server setup or tablet screen. The PIN unlocks `access`, and
 * later paths check it. Service actions run askPin, then serviceMenu, then beforeDiscardingPage,
 * which asks the page through JavaScript whether it may be discarded. Background threads return
 * results through runOnUiThread, and generation counters or identity checks drop stale ones.
 * Scanned station tickets move through stationSetup, authorizedTicket and submitStationTicket, so
 * pairing requests reach the server only inside a granted setup window.
 */
package cz.welribex.lgd.tablet

import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.KeyguardManager
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import java.io.ByteArrayInputStream
import java.io.IOException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLException

class MainActivity : Activity() {
    /**
     * Holds the saved server, the paired flag and the updated-version marker. Most reads default
     * KEY_PAIRED to true, so a tablet with no stored flag counts as paired.
     */
    internal lateinit var prefs: SharedPreferences
    private lateinit var pins: PinStore
    private lateinit var root: FrameLayout
    /**
     * Waiting screen that covers the page until it paints or while it is offline. It is null once
     * the PIN screen has replaced the content.
     */
    internal var overlay: View? = null
    private var serviceDialog: AlertDialog? = null
    private var serverPanel: FrameLayout? = null
    internal var web: WebView? = null
    /**
     * Set at the start of exitToAndroid. It stops kiosk re-entry, retries, focus handling and new
     * PIN prompts.
     */
    private var leaving = false
    private var updater: TabletUpdater? = null
    /**
     * Ticket whose form URL is loaded during a granted setup window. It is submitted once by
     * submitStationTicket and cleared on lock, on setup end or on use.
     */
    private var authorizedTicket: StationTicket? = null
    /**
     * Ticket scanned while the tablet was locked. It is offered after the next successful load of
     * the plain tablet page.
     */
    private var scannedBeforeGuest: StationTicket? = null
    /**
     * Normalized origin from UrlPolicy.origin. Null means no usable server, which sends
     * openUnlocked to server setup.
     */
    internal var origin: String? = null
    private val handler = Handler(Looper.getMainLooper())
    private val access = TabletAccess(ElapsedRealtimeClock)
    /**
     * True until checkManagedKiosk has started openAfterUpdate for this kiosk session.
     * showProvisioning sets it back, so the next passing check opens the tablet again.
     */
    private var needsOpening = true
    /**
     * The offers come from the saved server, or the default one, and a staged update waits for
     * the unlock while the station is paired.
     */
    private val startupUpdates by lazy {
        StartupUpdates(this, StartupOriginDefault(this), StationPairedCheck(this))
    }
    /**
     * Posted, not run inline, so admin policy callbacks are re-checked on the main thread.
     */
    private val verifyPolicy = Runnable { checkManagedKiosk() }
    /**
     * Reposted every second by showProvisioning for a device owner. It acts only while focused,
     * not leaving and still waiting to open.
     */
    private val retryKiosk = Runnable {
        if (!leaving && hasWindowFocus() && needsOpening) {
            enterKiosk()
            checkManagedKiosk()
        }
    }
    /**
     * Kept as a field so onDestroy can compare by identity and clear the receiver hook only if it
     * still points here.
     */
    private val policyListener: () -> Unit = { handler.post(verifyPolicy) }
    /**
     * [WebView.evaluateJavascript] nemá časový limit. Bez pozdějšího kontrolního bodu může
     * visící JavaScriptový dotaz zablokovat další servisní akce.
     */
    private var actionCheck: Runnable? = null
    /**
     * Closes whichever service dialog is showing when its deadline passes.
     */
    private val expireDialog = Runnable { closeServiceDialog() }
    /**
     * Elapsed-realtime deadline, set 60 s after a correct PIN. Menu items picked after it do
     * nothing.
     */
    private var menuUntil = 0L
    private val expireServer = Runnable { cancelServerSettings() }
    /**
     * Five-minute deadline for the server panel. connect checks it both before and after the
     * network check.
     */
    private var serverUntil = 0L
    private val expireSetup = Runnable {
        endSetup()
    }
    /**
     * Supplies growing delays for offline reload retries. finishPage resets it.
     */
    private val backoff = Backoff()
    private val retry = Runnable { reloadTablet() }
    internal lateinit var stationSetup: StationSetup
    @Volatile
    private var currentUrl: String = ""

    /**
     * Puts the startup update UI into whichever screen currently owns the given container.
     */
    private fun showStartupUpdate(container: LinearLayout) {
        startupUpdates.attach(container)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kiosk.beginSession runs before anything else reads kiosk state.
        Kiosk.beginSession(this)
        prefs = getSharedPreferences(TABLET_PREFERENCES, MODE_PRIVATE)
        pins = PinStore(prefs)
        AdminReceiver.policyChanged = policyListener
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        root = FrameLayout(this).apply {
            setBackgroundColor(Color.rgb(14, 17, 22))
        }
        setContentView(root)
        // A saved server that UrlPolicy.origin rejects leaves origin null. openUnlocked later
        // reports it as a bad server.
        prefs.getString(KEY_SERVER, null)?.let { server -> origin = UrlPolicy.origin(server) }
        // The callback only shows a toast when a remembered station code expires.
        stationSetup = StationSetup(prefs) { Toast.makeText(this, R.string.station_code_expired, Toast.LENGTH_LONG).show() }
        // A configured, paired tablet shows the waiting screen at once, so the empty root never
        // shows while the kiosk check is pending.
        if (origin != null && pins.configured()) {
            if (prefs.getBoolean(KEY_PAIRED, true)) addWaitingScreen()
        }
        // Only a fresh start reads the launch intent. On recreation it was already replaced by
        // receiveStationLink.
        if (savedInstanceState == null) receiveStationLink(intent)
    }

    /**
     * Chooses the first screen. Without kiosk enforcement it shows provisioning. During an
     * unfinished install it shows a label and rechecks every second. An unlocked player opens
     * directly. A missing server, missing PIN or unpaired state leads to the PIN screen. Otherwise
     * a background cookie read decides whether the paired player may open without a PIN.
     */
    private fun openAfterUpdate() {
        if (!Kiosk.enforced(this)) { showProvisioning(); return }
        // Dokud předchozí instalace neskončí, tablet jen čeká a zkouší to znovu.
        if (TabletUpdater.previousInstallFinished(this).not()) {
            // The method reposts itself every second, so the installing label is added only when
            // the root is still empty.
            if (root.childCount == 0) {
                root.addView(TextView(this).apply {
                    text = getString(R.string.installing_update)
                    setTextColor(Color.rgb(243, 241, 236))
                    textSize = 20f
                    gravity = Gravity.CENTER
                })
            }
            handler.postDelayed({ openAfterUpdate() }, 1_000); return
        }
        if (access.playerOpen) { openUnlocked(); return }
        val server = origin
        // Any missing prerequisite goes to the PIN screen, in create mode or unlock mode. A ticket
        // scanned before this point is dropped.
        if (server == null || !pins.configured() || !prefs.getBoolean(KEY_PAIRED, true)) {
            scannedBeforeGuest = null
            showPinScreen(); return
        }
        if (overlay == null) addWaitingScreen()
        // Each call and each showProvisioning bumps startupGeneration, so a slower cookie read
        // from an earlier call is ignored.
        val generation = ++startupGeneration
        Thread {
            // The cookie for the server's tablet path is read off the main thread and passed to
            // openPairedPlayer as the access token.
            val accessToken = CookieManager.getInstance().getCookie("$server/tablet")
            runOnUiThread {
                if (generation != startupGeneration || leaving || isFinishing || isDestroyed) return@runOnUiThread
                if (!Kiosk.enforced(this)) { showProvisioning(); return@runOnUiThread }
                // If TabletAccess refuses, the paired flag is cleared, so the tablet must pair
                // again after the PIN.
                if (!access.openPairedPlayer(pins.configured(), prefs.getBoolean(KEY_PAIRED, true), accessToken)) {
                    prefs.edit().putBoolean(KEY_PAIRED, false).apply(); scannedBeforeGuest = null; showPinScreen(); return@runOnUiThread
                }
                openUnlocked()
            }
        }.start()
    }

    /**
     * Opens the player once the PIN gate has passed. With no origin it shows server setup instead.
     * afterPin also routes any pending station ticket.
     */
    private fun openUnlocked(afterPin: Boolean = false) {
        if (!Kiosk.enforced(this)) { showProvisioning(); return }
        val server = origin
        if (server == null) {
            val hadSavedServer = prefs.contains(KEY_SERVER)
            // The bad-server message appears only when a saved server existed but failed to parse.
            // Auto-connect is requested only right after a PIN on a tablet that never saved a
            // server.
            showSetup(if (hadSavedServer) getString(R.string.setup_bad_server) else null, connectPublic = afterPin && !hadSavedServer)
            return
        }
        if (afterPin) {
            // A pending ticket for another server, or for this server on a paired tablet, is
            // confirmed after the page loads, within 60 s. An unpaired tablet on the same server
            // authorizes it immediately.
            stationSetup.pending()?.let { pending ->
                when {
                    pending.server != origin -> {
                        confirmAfterLoad = pending
                        confirmUntil = SystemClock.elapsedRealtime() + 60_000
                    }
                    // Nespárovaný tablet převezme kód hned po PINu.
                    !prefs.getBoolean(KEY_PAIRED, true) -> authorizeTicket(pending)
                    // Spárovaný tablet se na výměnu zeptá až po načtení stránky.
                    else -> {
                        confirmAfterLoad = pending
                        confirmUntil = SystemClock.elapsedRealtime() + 60_000
                    }
                }
            }
        }
        showTablet()
    }

    /**
     * Incremented to invalidate background cookie reads started by openAfterUpdate.
     */
    private var startupGeneration = 0L
    /**
     * Builds the PIN screen. It is in create mode when no PIN is stored, with a repeat field, and
     * in unlock mode otherwise.
     */
    private fun showPinScreen() {
        // The root is about to be cleared, so the waiting screen reference is dropped too.
        overlay = null
        val create = !pins.configured()
        val view = layoutInflater.inflate(R.layout.pin_screen, root, false)
        val versionLabel = view.findViewById<TextView>(R.id.pin_version)
        showVersion(versionLabel)
        view.findViewById<View>(R.id.pin_device_lock).isVisible = deviceHasSecureLock()
        val entry = view.findViewById<EditText>(R.id.pin_entry)
        val repeat = view.findViewById<EditText>(R.id.pin_repeat)
        val submit = view.findViewById<Button>(R.id.pin_submit)
        val status = view.findViewById<TextView>(R.id.pin_status)
        view.findViewById<TextView>(R.id.pin_title).setText(if (create) R.string.set_pin else R.string.unlock_tablet)
        // A pending station code takes priority over the unpaired notice in the status line.
        if (stationSetup.pending() != null) status.setText(R.string.station_setup_pending)
        else if (!create && origin != null && !prefs.getBoolean(KEY_PAIRED, true)) status.setText(R.string.station_unpaired)
        if (create) view.findViewById<TextView>(R.id.pin_label).setText(R.string.setup_pin_label) else {
            repeat.isVisible = false
            view.findViewById<View>(R.id.repeat_label).isVisible = false
        }
        submit.setText(if (create) R.string.save_pin else R.string.unlock)
        submit.setOnClickListener {
            val pin = entry.text.toString()
            // Format and repeat checks apply only when creating a PIN. Unlock attempts go straight
            // to pins.verify.
            if (create && !ServicePin.valid(pin)) status.setText(R.string.setup_bad_pin)
            else if (create && pin != repeat.text.toString()) status.setText(R.string.pin_mismatch)
            else {
                submit.isEnabled = false
                // Creating or verifying the PIN runs off the main thread. The button stays
                // disabled until the result returns.
                Thread {
                    val problem = if (create) {
                        if (pins.create(pin)) null else getString(R.string.pin_save_failed)
                    } else pinError(pins.verify(pin))
                    runOnUiThread {
                        // A result for a PIN screen that was replaced or destroyed in the meantime
                        // is discarded.
                        if (!view.isAttachedToWindow || isFinishing || isDestroyed) return@runOnUiThread
                        submit.isEnabled = true; entry.text.clear(); repeat.text.clear()
                        if (problem != null) status.text = problem else {
                            getSystemService(InputMethodManager::class.java).hideSoftInputFromWindow(entry.windowToken, 0)
                            // Clears the update marker, so version labels stop saying the app was
                            // updated.
                            if (prefs.contains(UPDATED_VERSION)) prefs.edit().remove(UPDATED_VERSION).apply()
                            access.openPlayer()
                            // An unpaired tablet gets the setup window right after the PIN, so its
                            // next page load may pair.
                            if (!prefs.getBoolean(KEY_PAIRED, true)) grantStationSetup()
                            openUnlocked(afterPin = true)
                        }
                    }
                }.start()
            }
        }
        root.removeAllViews(); root.addView(view, setupLayout(resources.configuration))
        showStartupUpdate(view.findViewById(R.id.pin_updates))
    }

    private fun deviceHasSecureLock(): Boolean = getSystemService(KeyguardManager::class.java).isDeviceSecure

    /**
     * Shows the updated label only when the stored marker equals the installed version code cut to
     * Int. For example, a stored 42 with installed 42 gives updated_version, and a stored 0 gives
     * installed_version.
     */
    private fun showVersion(label: TextView) {
        val installed = installedPackage(this)
        label.text = getString(
            if (prefs.getInt(UPDATED_VERSION, 0) == installed.longVersionCode.toInt()) R.string.updated_version
            else R.string.installed_version,
            installed.versionName
        )
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        receiveStationLink(intent)
        // Refreshes the version label only if the PIN screen is currently shown.
        root.findViewById<TextView?>(R.id.pin_version)?.let(::showVersion)
    }

    /** Intent se okamžitě spotřebuje, aby se při obnovení aktivity nemohl přijmout podruhé. */
    private fun receiveStationLink(incoming: Intent) {
        // Only view intents carry station links. Anything else leaves the current intent
        // untouched.
        if (incoming.action != Intent.ACTION_VIEW) return
        val ticket = StationTicket.fromLink(incoming.dataString)
        intent = Intent(this, MainActivity::class.java)
        // A link is ignored when relaunched from recents, while leaving, while a ticket is
        // authorized, while a dialog or idle check is open, or while the server panel's connect
        // button is disabled mid-check.
        if (ticket == null || incoming.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0 ||
            leaving || authorizedTicket != null || serviceDialog != null || actionCheck != null ||
            serverPanel?.let { root.findViewById<Button>(R.id.setup_connect)?.isEnabled == false } == true) return
        // stationSetup.remember refuses codes it has already seen. The user gets a toast instead.
        if (!stationSetup.remember(ticket)) { Toast.makeText(this, R.string.station_code_used, Toast.LENGTH_LONG).show(); return }
        // Zamčený tablet kód převezme až po načtení stránky.
        if (!access.playerOpen) { scannedBeforeGuest = ticket; return }
        // With the player page showing, the change goes through the idle check and PIN. With only
        // server setup open and no origin, the code just prefills the address.
        if (web != null && serverPanel == null) requestStationChange(ticket)
        // V nastavení serveru se z kódu jen předvyplní adresa.
        else if (origin == null) root.findViewById<EditText?>(R.id.setup_server)?.setText(ticket.server.removePrefix("https://"))
    }

    /**
     * Asks for a PIN to switch stations, but only if the page reports itself idle or on the
     * pairing screen. The ticket must still be pending when the check passes.
     */
    private fun requestStationChange(ticket: StationTicket) {
        val view = web ?: return
        beforeDiscardingPage(R.string.station_pair_qr, SystemClock.elapsedRealtime() + 60_000, onlyIdle = true) {
            releaseIdle(view)
            if (stationSetup.pending() == ticket) askPin(RequestStationChangeAction(this, ticket))
        }
    }

    /**
     * Converts a PinStore result to a status message. Accepted gives null, and Wait includes the
     * remaining seconds.
     */
    private fun pinError(result: PinStore.Result): String? = when (result) {
        PinStore.Result.Accepted -> null
        PinStore.Result.Wrong -> getString(R.string.service_wrong_pin)
        is PinStore.Result.Wait -> getString(R.string.pin_wait, result.seconds)
    }

    override fun onResume() {
        super.onResume()
        // A device owner whose device setup is not complete closes this activity instead of
        // entering kiosk mode.
        if (Kiosk.isOwner(this) && !Kiosk.userSetupComplete(this)) { finish(); return }
        startupUpdates.resume()
        updater?.resumed()
        enterKiosk()
        checkManagedKiosk()
    }

    /**
     * Shows provisioning whenever kiosk mode is not enforced. Otherwise it opens the tablet once
     * per session, guarded by needsOpening.
     */
    private fun checkManagedKiosk() {
        if (leaving || isFinishing || isDestroyed) return
        if (!Kiosk.enforced(this)) { showProvisioning(); return }
        if (needsOpening) {
            needsOpening = false
            handler.removeCallbacks(retryKiosk)
            openAfterUpdate()
        }
    }

    /**
     * Drops back to the provisioning or waiting state. It invalidates pending cookie reads, locks
     * access, closes dialogs and panels, ends any authorized ticket and, for a device owner,
     * retries kiosk entry every second.
     */
    private fun showProvisioning() {
        startupGeneration++
        needsOpening = true
        access.lock()
        closeServiceDialog()
        removeServerPanel()
        handler.removeCallbacks(expireSetup)
        authorizedTicket = null
        confirmAfterLoad = null
        val device = Kiosk.isOwner(this)
        handler.removeCallbacks(retryKiosk)
        if (device) handler.postDelayed(retryKiosk, 1_000)
        // Spárovaný tablet ve správě zařízení jen čeká, než se kiosek znovu zamkne.
        if (device && origin != null && pins.configured() && prefs.getBoolean(KEY_PAIRED, true)) {
            // A waiting screen already on screen with no page is left alone, so the one-second
            // retries do not rebuild it each time.
            if (web == null && overlay?.isAttachedToWindow == true) return
            stopTablet(); root.removeAllViews(); addWaitingScreen(); return
        }
        // An existing provisioning view is reused, so repeated calls only update its title and
        // details.
        val existing = root.findViewById<View?>(R.id.provisioning) ?: run {
            stopTablet(); root.removeAllViews()
            layoutInflater.inflate(R.layout.provisioning, root, false).also { view ->
                root.addView(view, setupLayout(resources.configuration))
                showStartupUpdate(view.findViewById(R.id.provision_updates))
                view.findViewById<View>(R.id.provision_retry).setOnClickListener { retryKiosk.run() }
            }
        }
        existing.findViewById<TextView>(R.id.provision_title)
            .setText(if (device) R.string.kiosk_starting else R.string.provision_title)
        existing.findViewById<View>(R.id.provision_details).isVisible = !device
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus returns after system dialogs or swipes, so bars are hidden again and kiosk state
        // is rechecked.
        if (hasFocus && !leaving) { hideSystemBars(); checkManagedKiosk() }
    }

    @Deprecated("The player must not leave the signing page.")
    override fun onBackPressed() {
        // Tlačítko zpět se záměrně ignoruje.
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Screens sized by setupLayout are resized to the new width. The WebView and panels fill
        // the parent anyway.
        listOf(R.id.setup_screen, R.id.pin_screen, R.id.provisioning).forEach { id ->
            root.findViewById<View?>(id)?.layoutParams = setupLayout(newConfig)
        }
    }

    override fun onPause() {
        handler.removeCallbacks(retryKiosk)
        startupUpdates.pause()
        // Flushes page cookies to storage while pausing, so the paired session survives a kill.
        if (web != null) CookieManager.getInstance().flush()
        super.onPause()
    }

    override fun onStop() {
        // Leaving the foreground closes service dialogs, cancels pending confirmations and the
        // server panel, and ends any setup window. During exitToAndroid the panel and setup window
        // are left as they are.
        closeServiceDialog()
        confirmAfterLoad = null
        if (!leaving && serverPanel != null) cancelServerSettings()
        if (!leaving && access.stationSetupAllowed()) endSetup()
        super.onStop()
    }

    override fun onDestroy() {
        startupUpdates.close()
        // Clears the receiver hook only if no newer instance has replaced it.
        if (AdminReceiver.policyChanged === policyListener) AdminReceiver.policyChanged = null
        handler.removeCallbacksAndMessages(null)
        access.lock()
        closeServiceDialog()
        stopTablet()
        super.onDestroy()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Klávesa Menu se do aplikace nepředává.
        return event.keyCode == KeyEvent.KEYCODE_MENU || super.dispatchKeyEvent(event)
    }

    /**
     * Opens the server panel, which requires the unlocked player, as a scrim over any running
     * page. It is closed after five minutes by expireServer or by connect's deadline checks.
     */
    private fun showSetup(message: String?, connectPublic: Boolean = false) {
        check(access.playerOpen)
        // Only one server panel exists at a time. A second call is ignored.
        if (serverPanel != null) return
        if (web == null) root.removeAllViews()
        serverUntil = SystemClock.elapsedRealtime() + 300_000
        handler.postDelayed(expireServer, 300_000)
        val view = layoutInflater.inflate(R.layout.setup_screen, root, false)
        view.findViewById<View>(R.id.setup_logo).setOnClickListener { askPin() }
        val serverEntry = view.findViewById<EditText>(R.id.setup_server)
        val pendingSetup = if (origin == null) stationSetup.pending() else null
        // The address field is prefilled from the saved server or, when no origin exists, from a
        // pending station ticket.
        val prefilled = Provisioning.setupServer(prefs.getString(KEY_SERVER, null), pendingSetup)
        serverEntry.setText(prefilled.removePrefix("https://"))
        val status = view.findViewById<TextView>(R.id.setup_status)
        if (pendingSetup != null) status.setText(R.string.station_confirm_server)
        message?.let { status.text = it }
        val fingerEntry = view.findViewById<EditText>(R.id.setup_fingerprint)
        val certificateFields = view.findViewById<View>(R.id.setup_certificate_fields)
        val certificateToggle = view.findViewById<Button>(R.id.setup_certificate_toggle)
        certificateToggle.setOnClickListener {
            val visible = certificateFields.isVisible.not()
            certificateFields.isVisible = visible
            certificateToggle.setText(if (visible) R.string.setup_hide_certificate else R.string.setup_show_certificate)
        }
        val connect = view.findViewById<Button>(R.id.setup_connect)
        connect.setOnClickListener {
            connect(serverEntry.text.toString(), fingerEntry.text.toString(), status, connect)
        }
        view.findViewById<Button>(R.id.setup_cancel).apply {
            isVisible = web != null
            setOnClickListener { cancelServerSettings() }
        }
        // Neprůhledný panel zakryje běžící stránku pod nastavením.
        val scrim = FrameLayout(this).apply {
            setBackgroundColor(Color.rgb(14, 17, 22))
            isClickable = true
            isFocusableInTouchMode = true
            addView(view, setupLayout(resources.configuration))
        }
        root.addView(scrim, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        scrim.requestFocus()
        serverPanel = scrim
        syncWebAccessibility()
        if (web == null) showStartupUpdate(view.findViewById(R.id.setup_updates))
        // Right after the first PIN on a tablet with no saved server, a prefill equal to one fixed
        // built-in address connects at once without user input.
        if (connectPublic && prefilled == "https://frontdesk.example") connect.performClick()
    }

    /**
     * Also hides the keyboard bound to the panel's window, so it does not stay up over the page.
     */
    internal fun removeServerPanel() {
        handler.removeCallbacks(expireServer)
        serverUntil = 0L
        serverPanel?.let { panel ->
            getSystemService(InputMethodManager::class.java).hideSoftInputFromWindow(panel.windowToken, 0)
            root.removeView(panel)
        }
        serverPanel = null
        syncWebAccessibility()
    }

    internal fun syncWebAccessibility() {
        // Hides the page from accessibility services while a panel or the visible waiting screen
        // covers it.
        web?.importantForAccessibility = when {
            serverPanel != null -> View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            overlay?.isVisible == true -> View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            else -> View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
        }
    }

    private fun cancelServerSettings() {
        closeServiceDialog()
        removeServerPanel()
        // Without a page behind the panel there is nothing to return to, so the player is locked
        // and the PIN screen shown.
        if (web == null) { access.lock(); showPinScreen() }
    }

    /**
     * The width is screenWidthDp minus 40, kept between 160 and 500 dp. For example, 800 becomes
     * 760 and is capped at 500, while 180 becomes 140 and is raised to 160.
     */
    private fun setupLayout(config: Configuration) =
        FrameLayout.LayoutParams(dp((config.screenWidthDp - 40).coerceIn(160, 500)), FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL)

    private fun field(hint: Int, type: Int) = EditText(this).apply {
        setSingleLine(); setHint(hint); inputType = type; typeface = Typeface.DEFAULT; textSize = 18f
    }

    private fun connect(serverInput: String, fingerprintInput: String, status: TextView, button: Button) {
        // An expired panel is closed instead of connecting.
        if (SystemClock.elapsedRealtime() >= serverUntil) { cancelServerSettings(); return }
        val server = UrlPolicy.origin(serverInput)
        if (server == null) { status.setText(R.string.setup_bad_server); return }
        // A blank fingerprint means no custom authority. A non-blank one that fails to normalize
        // shows an error and returns from connect.
        val fingerprint = if (fingerprintInput.isBlank()) null
        else Fingerprint.normalize(fingerprintInput)
            ?: run { status.setText(R.string.setup_bad_fingerprint); return }
        status.setText(R.string.setup_connecting); button.isEnabled = false
        // Inputs stay disabled during the network check, so the values being tested cannot change.
        val inputs = listOfNotNull(
            serverPanel?.findViewById<EditText>(R.id.setup_server),
            serverPanel?.findViewById<EditText>(R.id.setup_fingerprint)
        )
        inputs.forEach { it.isEnabled = false }
        Thread {
            var authority: X509Certificate? = null
            // With a fingerprint, the server's CA is downloaded and matched against it, then the
            // tablet page is checked with that authority. Any failure shows its message or its
            // class name.
            val message = if (fingerprint != null) {
                try {
                    authority = CaDownload.fetch(server, fingerprint)
                    checkServer(server, authority)
                } catch (exception: Exception) {
                    getString(R.string.setup_ca_failed, exception.message ?: exception::class.java.simpleName)
                }
            } else checkServer(server)
            runOnUiThread {
                // Results for a destroyed activity or a removed panel are dropped. The deadline is
                // checked again because the network call may have taken long.
                if (isDestroyed || !status.isAttachedToWindow) return@runOnUiThread
                if (SystemClock.elapsedRealtime() >= serverUntil) { cancelServerSettings(); return@runOnUiThread }
                button.isEnabled = true; inputs.forEach { it.isEnabled = true }; status.text = message ?: getString(R.string.setup_intro)
                // A reachable server is applied through the idle check, keeping the panel's
                // deadline.
                if (message == null) beforeDiscardingPage(R.string.service_server, serverUntil, action = ConnectAfterCertificate(authority, this, status, server))
            }
        }.start()
    }

    /**
     * Returns null when the server has the tablet page, otherwise a message. SSLException is
     * caught first because it is a subclass of IOException.
     */
    private fun checkServer(server: String, authority: X509Certificate? = null): String? = try {
        if (TabletServer.hasTabletPage(server, authority)) null else getString(R.string.setup_wrong_page)
    } catch (exception: SSLException) {
        getString(R.string.setup_certificate_error)
    } catch (exception: IOException) {
        getString(R.string.setup_unreachable)
    }

    /**
     * Builds a fresh WebView for the origin and replaces any old one. It covers the page with the
     * waiting screen, starts the updater for a device owner and loads either the authorized ticket
     * form or the plain tablet page.
     */
    internal fun showTablet() {
        if (!Kiosk.enforced(this)) { showProvisioning(); return }
        check(access.playerOpen)
        val server = origin
        if (server == null) { showSetup(null); return }
        // Destroys the previous page and updater first, so their callbacks stop matching `web`.
        stopTablet()
        val page = WebView(this).apply {
            setBackgroundColor(Color.rgb(14, 17, 22))
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.setSupportMultipleWindows(false)
            settings.javaScriptCanOpenWindowsAutomatically = false
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.setSupportZoom(false)
            settings.builtInZoomControls = false
            settings.displayZoomControls = false
            settings.textZoom = 100
            settings.userAgentString = settings.userAgentString + " LGD-Tablet/1.5 LGD-Tablet-Kiosk/1"
            isLongClickable = false
            // Long presses are consumed, so text-selection and context menus never appear.
            setOnLongClickListener { true }
            isHapticFeedbackEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            // The bridge may act only while the player is unlocked, the last committed URL is on
            // this server and kiosk mode is enforced. Callbacks from a page that has since been
            // replaced are ignored.
            addJavascriptInterface(TabletBridge(
                this@MainActivity,
                {
                    access.playerOpen &&
                        UrlPolicy.allowed(currentUrl, server) &&
                        Kiosk.enforced(this@MainActivity)
                },
                { runOnUiThread { if (web === this) askPin() } },
                StationSetupAllowedCheck(access),
                { runOnUiThread { if (web === this) stationPaired() } }
            ), "LgdTablet")
            webViewClient = TabletClient(server)
            webChromeClient = DialogClient()
        }
        CookieManager.getInstance().setAcceptCookie(true)
        web = page
        root.removeAllViews()
        root.addView(page, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // Čekací obrazovka zakrývá stránku, dokud se nevykreslí.
        addWaitingScreen()
        if (Kiosk.isOwner(this)) {
            // The updater may install only when this page loaded cleanly on the server, nothing
            // modal or pending is open, setup is not in progress and the window has focus.
            updater = TabletUpdater(this, server, page) {
                web === page && pageFinished && !loadFailed && !leaving &&
                    serviceDialog == null && serverPanel == null && actionCheck == null &&
                    !access.stationSetupAllowed() && hasWindowFocus() && UrlPolicy.allowed(page.url.orEmpty(), server)
            }.also { it.start(startupUpdates.takePrepared(server)) }
        }
        // An authorized ticket loads its form directly, but only while the setup window is still
        // open.
        val ticket = authorizedTicket?.takeIf { access.stationSetupAllowed() }
        page.loadUrl(ticket?.formUrl ?: "$server/tablet")
    }

    /**
     * Tapping the logo on the waiting screen opens the PIN prompt, so service stays reachable
     * while offline.
     */
    private fun addWaitingScreen() {
        overlay = layoutInflater.inflate(R.layout.tablet_waiting, root, false).also {
            root.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            it.findViewById<ImageButton>(R.id.waiting_logo).setOnClickListener { askPin() }
        }
        syncWebAccessibility()
    }

    /**
     * Resets per-page state. It does not remove the overlay view from the root; callers that need
     * a clean root call removeAllViews.
     */
    private fun stopTablet() {
        updater?.close(); updater = null
        currentUrl = ""; pageFinished = false
        handler.removeCallbacks(retry)
        web?.let { page ->
            root.removeView(page)
            page.destroy()
        }
        web = null
        overlay = null
    }

    /**
     * Shows the status text and schedules one reload after the next backoff delay, replacing any
     * reload already queued.
     */
    private fun showOverlay(text: String) {
        overlay?.let { overlay ->
            overlay.findViewById<TextView>(R.id.waiting_status).text = text
            overlay.isVisible = true
        }
        syncWebAccessibility()
        handler.removeCallbacks(retry)
        handler.postDelayed(retry, backoff.nextDelay())
    }

    /**
     * Set by main-frame errors. It blocks finishPage and idle checks until the next page starts.
     */
    internal var loadFailed = false
    /**
     * Incremented on each page start, so JavaScript answers from an earlier load can be recognized
     * and dropped.
     */
    internal var loadGeneration = 0L
    private var pageFinished = false
    /**
     * Ticket to confirm after the next plain tablet page load. confirmUntil gives 60 s for that.
     */
    private var confirmAfterLoad: StationTicket? = null
    private var confirmUntil = 0L
    private fun offline() {
        loadFailed = true
        showOverlay(getString(R.string.waiting_connection))
    }

    private fun untrusted() {
        loadFailed = true
        // A device owner gets the generic untrusted message. Other installs are told to install
        // the CA manually.
        showOverlay(getString(if (Kiosk.isOwner(this)) R.string.untrusted else R.string.setup_ca_manual))
    }

    /**
     * Shows the service PIN prompt. A correct PIN opens the menu or runs onVerified, with a
     * 60-second action window.
     */
    private fun askPin(onVerified: (() -> Unit)? = null) {
        // No prompt while locked, outside kiosk mode, while leaving, or while another dialog or
        // idle check is active.
        if (!access.playerOpen || !Kiosk.enforced(this) || leaving || serviceDialog != null || actionCheck != null) return
        if (updater?.committing == true) return
        // A numeric password field capped at eight digits.
        val input = field(R.string.service_pin, InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD).apply {
            filters = arrayOf(InputFilter.LengthFilter(8))
            // Zadaný PIN se neukládá do stavu ani do automatického vyplňování.
            isSaveEnabled = false
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        }
        val container = FrameLayout(this).apply {
            setPadding(dp(24), dp(8), dp(24), 0)
            addView(input)
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.service_pin)
            .setView(container)
            .setPositiveButton(R.string.ok, null)
            .setNegativeButton(R.string.cancel, null)
            .create()
        showServiceDialog(dialog)
        // The click listener is set on the shown dialog's button, so the dialog stays open on a
        // wrong PIN instead of closing automatically.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { ok ->
            val entered = input.text.toString()
            ok.isEnabled = false
            // Ověření PINu neběží na UI vlákně; pozdní výsledek zavřeného dialogu se zahodí.
            Thread {
                val problem = pinError(pins.verify(entered))
                runOnUiThread {
                    if (serviceDialog !== dialog || !dialog.isShowing || isFinishing || isDestroyed) return@runOnUiThread
                    ok.isEnabled = true
                    input.text.clear()
                    if (problem == null) {
                        closeServiceDialog()
                        // The 60-second window starts only after a correct PIN. Menu and
                        // confirmation actions check it later.
                        menuUntil = SystemClock.elapsedRealtime() + 60_000
                        onVerified?.invoke() ?: serviceMenu()
                    } else input.error = problem
                }
            }.start()
        }
    }

    private fun showServiceDialog(dialog: AlertDialog) {
        serviceDialog = dialog
        // Výměna dialogu není ruční zavření. Starý dismiss tudíž nesmí smazat referenci nového.
        dialog.setOnDismissListener { if (serviceDialog === dialog) serviceDialog = null }
        dialog.show()
    }

    /**
     * Also cancels a pending idle check, so its late JavaScript answer finds actionCheck changed
     * and runs nothing.
     */
    private fun closeServiceDialog() {
        handler.removeCallbacks(expireDialog)
        actionCheck?.let(handler::removeCallbacks)
        actionCheck = null
        serviceDialog?.dismiss()
        serviceDialog = null
    }

    /**
     * Lists the actions allowed in the current state. Reload, pairing and repair need a page with
     * no panel on top, and release is offered only to a device owner. It closes itself after 60 s.
     */
    private fun serviceMenu() {
        val actions = buildList<Pair<Int, () -> Unit>> {
            if (web != null && serverPanel == null) {
                add(R.string.service_reload to { reloadTablet() }); stationSetup.pending()?.let { ticket -> add(R.string.station_pair_qr to { confirmStationTicket(ticket) }) }
                add(R.string.service_repair to {
                    // Repair opens a new setup window, then loads the setup page.
                    grantStationSetup(); reloadTablet(pairAgain = true)
                })
            }
            if (serverPanel == null) add(R.string.service_server to { showSetup(null) })
            add(R.string.service_settings to { exitToAndroid(settings = true) })
            add(R.string.service_exit to { exitToAndroid() })
            if (Kiosk.isOwner(this@MainActivity)) add(R.string.service_release to { confirmRelease() })
        }
        val builder = AlertDialog.Builder(this)
        val header = LayoutInflater.from(builder.context).inflate(R.layout.service_header, root, false)
        val kioskState = if (Kiosk.enforced(this)) R.string.kiosk_locked else R.string.kiosk_unlocked
        val installed = installedPackage(this)
        val versionState = getString(
            if (prefs.getInt(UPDATED_VERSION, 0) == installed.longVersionCode.toInt()) R.string.updated_version
            else R.string.installed_version,
            installed.versionName
        )
        header.findViewById<TextView>(R.id.service_version_state).text =
            getString(R.string.service_version_state, versionState, getString(kioskState)).let { state ->
                if (deviceHasSecureLock()) "$state\n${getString(R.string.device_lock_notice)}" else state
            }
        // A choice counts only within menuUntil. Actions that may discard the page go through the
        // idle check with the same deadline.
        builder.setCustomTitle(header).setItems(actions.map { getString(it.first) }.toTypedArray()) { _, which ->
            val (titleRes, operation) = actions[which]
            if (SystemClock.elapsedRealtime() < menuUntil) {
                when {
                    // Tyto akce mají vlastní potvrzení.
                    titleRes == R.string.service_server || titleRes == R.string.service_release || titleRes == R.string.station_pair_qr ->
                        operation()
                    else -> beforeDiscardingPage(titleRes, menuUntil, action = operation)
                }
            }
        }.setNegativeButton(R.string.cancel, null).create().also { shown ->
            showServiceDialog(shown)
            // Opening the menu also clears the update marker, after its version line has been
            // built.
            prefs.edit().remove(UPDATED_VERSION).apply()
        }
        handler.postDelayed(expireDialog, 60_000)
    }

    /**
     * Runs an action that may discard the page only if the page agrees. Without a page the action
     * runs at once. Nothing happens after the deadline, during an updater commit or while another
     * check is pending.
     */
    private fun beforeDiscardingPage(title: Int, deadline: Long, onlyIdle: Boolean = false, action: () -> Unit) {
        if (SystemClock.elapsedRealtime() >= deadline || updater?.committing == true || actionCheck != null) return
        val page = web ?: run { action(); return }
        lateinit var timeout: Runnable
        // Když stránka neodpoví včas, rozhodne se jako by nebyla volná.
        timeout = Runnable {
            beforeDiscardingPageDecide(timeout, page, deadline, action, onlyIdle, title, acquired = false)
        }
        actionCheck = timeout
        // A page that is still loading or failed is treated as not idle, without asking it.
        if (pageFinished && !loadFailed) {
            // If the page has not answered after 1.2 s, the timeout decides with acquired false.
            handler.postDelayed(timeout, 1_200)
            // onlyIdle also accepts the pairing screen. Otherwise the page must grant the acquire
            // call, and only the exact result string true counts.
            val guard = if (onlyIdle)
                "!!document.querySelector('main.player-tablet-pairing') || (window.LgdTabletUpdates?.acquire() === true)"
            else "window.LgdTabletUpdates?.acquire() === true"
            page.evaluateJavascript(guard) { result ->
                beforeDiscardingPageDecide(timeout, page, deadline, action, onlyIdle, title, result == "true")
            }
            return
        }
        beforeDiscardingPageDecide(timeout, page, deadline, action, onlyIdle, title, acquired = false)
    }

    /**
     * Of the JavaScript answer and the timeout, only the first counts, because it clears
     * actionCheck. A later arrival only releases any acquisition it obtained. A granted check runs
     * the action. onlyIdle reports the page as busy, and otherwise a warning lets the user
     * interrupt before the deadline.
     */
    private fun beforeDiscardingPageDecide(timeout: Runnable, page: WebView, deadline: Long, action: () -> Unit, onlyIdle: Boolean, title: Int, acquired: Boolean) {
        val current = actionCheck === timeout; if (current) { handler.removeCallbacks(timeout); actionCheck = null }
        if (!current || web !== page || !access.playerOpen || SystemClock.elapsedRealtime() >= deadline) {
            // Releases an acquisition that was granted but can no longer be used, so the page is
            // not left held.
            if (acquired && web === page) releaseIdle(page)
            return
        }
        when {
            acquired -> action()
            onlyIdle -> Toast.makeText(this, R.string.station_wait_idle, Toast.LENGTH_LONG).show()
            else -> {
                val danger = AlertDialog.Builder(this)
                .setTitle(title).setMessage(R.string.service_unsaved)
                .setNegativeButton(R.string.service_interrupt) { _, _ ->
                    if (access.playerOpen && SystemClock.elapsedRealtime() < deadline && web === page) action()
                }
                .setPositiveButton(R.string.service_stay, null)
                .create(); showServiceDialog(danger); danger.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus()
            handler.removeCallbacks(expireDialog)
            // The warning closes when the original deadline passes. For example, with 40 s left it
            // closes after 40 s, and an already passed deadline gives 0.
            handler.postDelayed(expireDialog, (deadline - SystemClock.elapsedRealtime()).coerceAtLeast(0))
            }
        }
    }

    internal fun releaseIdle(page: WebView?) {
        // Tells the page it may resume, if it exposes the updates object.
        page?.evaluateJavascript("window.LgdTabletUpdates && window.LgdTabletUpdates.release()", null)
    }

    /**
     * Confirms a pending ticket. One for another server is discarded with a notice. One for this
     * server gets a confirmation, then an idle check with its own 60-second deadline.
     */
    internal fun confirmStationTicket(ticket: StationTicket) {
        if (!access.playerOpen || !Kiosk.enforced(this) || stationSetup.pending() != ticket || leaving) return
        if (ticket.server != origin) { stationSetup.clear(); AlertDialog.Builder(this).setMessage(getString(R.string.station_different_server, ticket.server)).setPositiveButton(R.string.ok, null).create().also(::showServiceDialog); return }
        val deadline = SystemClock.elapsedRealtime() + 60_000
        AlertDialog.Builder(this)
            .setTitle(R.string.station_pair_qr).setMessage(getString(R.string.station_replace, ticket.server))
            .setNegativeButton(R.string.cancel) { _, _ -> if (stationSetup.pending() == ticket) stationSetup.clear() }
            .setPositiveButton(R.string.station_pair_qr) { _, _ ->
                beforeDiscardingPage(R.string.station_pair_qr, deadline, onlyIdle = true, action = ConfirmStationTicketAction(this, ticket))
            }
            .create().also(::showServiceDialog)
        handler.removeCallbacks(expireDialog)
        handler.postDelayed(expireDialog, 60_000)
    }

    internal fun authorizeTicket(ticket: StationTicket) {
        // Fails fast unless the player is unlocked and the ticket is for the current origin.
        check(access.playerOpen && ticket.server == origin)
        grantStationSetup()
        authorizedTicket = ticket
    }

    /**
     * Submits the authorized ticket's form once its exact form URL has loaded during setup. The
     * ticket is cleared first and submitted only if stationSetup.consume accepts it, so it is sent
     * at most once.
     */
    private fun submitStationTicket(page: WebView, url: String) {
        val ticket = authorizedTicket ?: return
        if (url != ticket.formUrl || !Kiosk.enforced(this) || !access.stationSetupAllowed()) return
        authorizedTicket = null
        if (stationSetup.consume(ticket)) page.evaluateJavascript(ticket.submitFormScript(), null)
    }

    /**
     * Opening setup restarts the timer, so the window is always a full STATION_SETUP_WINDOW from
     * the last grant.
     */
    internal fun grantStationSetup() {
        access.allowStationSetup()
        handler.removeCallbacks(expireSetup)
        handler.postDelayed(expireSetup, TabletAccess.STATION_SETUP_WINDOW)
    }

    /**
     * Closes the setup window. With a page it reloads the plain tablet page, because setup is no
     * longer allowed. Without one it locks and returns to the PIN screen.
     */
    private fun endSetup() {
        authorizedTicket = null
        access.endStationSetup()
        handler.removeCallbacks(expireSetup)
        if (web == null) {
            access.lock(); closeServiceDialog(); showPinScreen()
        } else {
            reloadTablet()
        }
    }

    private fun stationPaired() {
        access.endStationSetup()
        handler.removeCallbacks(expireSetup)
        // A missing flag defaults to false here, so it is written explicitly. Cookies are flushed
        // first, so the session the pairing created is stored before the flag says paired.
        if (!prefs.getBoolean(KEY_PAIRED, false)) {
            CookieManager.getInstance().flush()
            prefs.edit().putBoolean(KEY_PAIRED, true).apply()
        }
    }

    /**
     * Picks the URL by state. Outside setup it loads the plain tablet page. In setup with
     * pairAgain it loads the setup=1 page. Otherwise it loads the authorized form, or the plain
     * page if there is none.
     */
    internal fun reloadTablet(pairAgain: Boolean = false) {
        val server = origin ?: return
        web?.loadUrl(when {
            !access.stationSetupAllowed() -> "$server/tablet"
            pairAgain -> "$server/tablet?setup=1"
            else -> authorizedTicket?.formUrl ?: "$server/tablet"
        })
    }

    /**
     * Enters lock-task mode only as device owner, and never after staff exited in this boot.
     * Policies are applied only while the tablet still needs opening.
     */
    private fun enterKiosk() {
        if (leaving) return
        if (!Kiosk.isOwner(this)) return
        if (Kiosk.staffExitedThisBoot(this)) return
        if (needsOpening) Kiosk.apply(this)
        hideSystemBars()
        // startLockTask runs only when no lock task is active and Kiosk.canPin allows it.
        if (getSystemService(ActivityManager::class.java).lockTaskModeState == ActivityManager.LOCK_TASK_MODE_NONE &&
            Kiosk.canPin(this)
        ) {
            startLockTask()
        }
    }

    /**
     * Leaves kiosk mode for Android settings or home. leaving is set first so focus, resume and
     * retry callbacks stop acting, and cookies are flushed before the page is destroyed.
     */
    internal fun exitToAndroid(settings: Boolean = false, release: Boolean = false) {
        leaving = true
        access.lock()
        CookieManager.getInstance().flush()
        stopTablet()
        closeServiceDialog()
        Kiosk.leave(this)
        // Release additionally gives up kiosk ownership through Kiosk.release, after leaving.
        if (release) Kiosk.release(this)
        startActivity((if (settings) Intent(Settings.ACTION_SETTINGS) else Kiosk.systemHome(this)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        finishAndRemoveTask()
    }

    private fun confirmRelease() {
        AlertDialog.Builder(this)
            .setMessage(R.string.service_release_confirm)
            .setPositiveButton(R.string.ok) { _, _ -> beforeDiscardingPage(R.string.service_release, menuUntil, action = ConfirmReleaseExit(this)) }
            .setNegativeButton(R.string.cancel, null)
            .create().also(::showServiceDialog)
    }

    @Suppress("DEPRECATION")
    private fun hideSystemBars() {
        // API 30 and later use the insets controller. Older versions fall back to immersive sticky
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.run {
                hide(WindowInsets.Type.systemBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    /**
     * Converts dp to pixels, truncating the fraction.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private inner class TabletClient(private val server: String) : WebViewClient() {
        // Returning true blocks a navigation. Main-frame loads are blocked while an update
        // commits, any URL outside the server is blocked, and pairing requests are blocked outside
        // the setup window.
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            if (request.isForMainFrame && updater?.committing == true) return true
            if (UrlPolicy.allowed(request.url.toString(), server).not()) return true
            if (access.stationSetupAllowed().not()) {
                if (UrlPolicy.needsStationSetup(request.url.toString(), server, request.method)) return true
            }
            return false
        }

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            // Pairing requests made without the setup window, including background ones, get an
            // empty 403 reply and never reach the server.
            if (access.stationSetupAllowed().not()) {
                // Párovací požadavky bez servisního oprávnění se nepustí na server.
                if (UrlPolicy.needsStationSetup(request.url.toString(), server, request.method)) {
                    return WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", emptyMap(), ByteArrayInputStream(ByteArray(0)))
                }
            }
            return null
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            // Events from a replaced page are ignored. A new load resets the finished and failed
            // flags and invalidates earlier JavaScript answers.
            if (web !== view) return
            updater?.navigating()
            loadGeneration++
            pageFinished = false
            currentUrl = url
            loadFailed = false
        }

        override fun onPageFinished(view: WebView, url: String) {
            // Finishes for a URL other than the page's current one, such as after a redirect, are
            // ignored.
            if (web !== view || view.url != url) return
            if (!Kiosk.enforced(this@MainActivity)) { showProvisioning(); return }
            currentUrl = url
            if (loadFailed) return
            val generation = loadGeneration
            // Outside setup, the plain tablet page is probed. A player page finishes normally, a
            // pairing page means the server no longer knows this tablet, and anything else counts
            // as offline.
            if (url == "$server/tablet" && !access.stationSetupAllowed()) {
                view.evaluateJavascript("document.querySelector('main[data-controller~=\"player-tablet\"]') ? 'player' :\n                    (document.querySelector('main.player-tablet-pairing') ? 'pairing' : 'unknown')") { result ->
                    if (web !== view || loadGeneration != generation || loadFailed || view.url != url) return@evaluateJavascript
                    when (result) {
                        "\"player\"" -> finishPage(view, url, generation)
                        "\"pairing\"" -> {
                            if (access.stationSetupAllowed()) return@evaluateJavascript
                            // Server tablet nezná; tablet se zamkne a čeká na nové spárování.
                            prefs.edit().putBoolean(KEY_PAIRED, false).apply()
                            access.lock()
                            authorizedTicket = null
                            confirmAfterLoad = null
                            closeServiceDialog()
                            removeServerPanel()
                            stopTablet()
                            showPinScreen()
                        }
                        else -> offline()
                    }
                }
                return
            }
            finishPage(view, url, generation)
        }

        // Completes a good load. It posts a visual-state callback with this load's generation,
        // injects the service logo script, cancels retries, resets backoff and then handles
        // authorized, scanned and deferred station tickets.
        private fun finishPage(view: WebView, url: String, generation: Long) {
            pageFinished = true
            view.postVisualStateCallback(generation, FinishPageVisualStateCallback(this@MainActivity, view))
            view.evaluateJavascript(LEGACY_SERVICE_LOGO, null)
            handler.removeCallbacks(retry)
            backoff.reset()
            submitStationTicket(view, url)
            scannedBeforeGuest?.let { ticket ->
                scannedBeforeGuest = null
                // A ticket scanned while locked is offered only on the plain tablet page and only
                // if it is still pending.
                if (url == "$server/tablet" && stationSetup.pending() == ticket) requestStationChange(ticket)
            }
            confirmAfterLoad?.let { ticket ->
                confirmAfterLoad = null
                // The deferred confirmation is skipped if a dialog is open or its 60 s ran out.
                if (url == "$server/tablet" && serviceDialog == null && SystemClock.elapsedRealtime() < confirmUntil) confirmStationTicket(ticket)
            }
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Only main-frame failures switch to the offline screen. Subresource errors are
            // ignored.
            if (web === view && request.isForMainFrame) offline()
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
            if (web !== view || !request.isForMainFrame) return
            // A 5xx status always counts as offline. A 4xx counts only outside the setup window,
            // so a 404 during setup leaves the page shown.
            if (response.statusCode >= 500 || (!access.stationSetupAllowed() && response.statusCode >= 400)) offline()
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // Every certificate error is cancelled. The untrusted overlay appears only for this
            // page's main URL before it finished.
            handler.cancel()
            if (web === view && !pageFinished && (error.url == view.url || error.url == currentUrl)) untrusted()
        }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            // Returning true keeps the app alive. A replaced page is just ignored, and the current
            // one is torn down, locked and reopened from the start.
            if (web !== view) return true
            removeServerPanel()
            closeServiceDialog()
            stopTablet()
            root.removeAllViews()
            access.lock()
            authorizedTicket = null
            confirmAfterLoad = null
            openAfterUpdate()
            return true
        }
    }

    /**
     * JavaScript alerts and confirms become native dialogs. Cancelling an alert confirms it, while
     * cancelling a confirm rejects it.
     */
    private inner class DialogClient : WebChromeClient() {
        override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
            AlertDialog.Builder(this@MainActivity).setMessage(message).setPositiveButton(R.string.ok) { _, _ -> result?.confirm() }
                .setOnCancelListener { result?.confirm() }.show()
            return true
        }

        override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
            AlertDialog.Builder(this@MainActivity).setMessage(message).setPositiveButton(R.string.ok) { _, _ -> result?.confirm() }
                .setNegativeButton(R.string.cancel) { _, _ -> result?.cancel() }
                .setOnCancelListener { result?.cancel() }.show()
            return true
        }
    }

    private companion object {
        const val KEY_PAIRED = "station_paired"
        const val KEY_SERVER = "server"
        /**
         * Page script that removes location footers. If the page has no service button, it turns
         * each brand mark into a keyboard-usable button that opens the service menu, marking it so
         * a rerun skips it. It reports pairing when the player controller is present and, outside
         * setup, replaces the pairing text with a hint.
         */
        const val LEGACY_SERVICE_LOGO = "(function(){\n" +
            "            document.querySelectorAll('.tablet-location').forEach(function(footer){footer.remove()});\n" +
            "            if (document.querySelector('.tablet-service-button')) return;\n" +
            "            document.querySelectorAll('.tablet-brand').forEach(function(mark) {\n" +
            "                if (mark.hasAttribute('data-lgd-service')) return;\n" +
            "                mark.setAttribute('data-lgd-service',''); mark.setAttribute('role','button');\n" +
            "                mark.tabIndex=0; mark.setAttribute('aria-label','Spr\u00e1va tabletu LGD');\n" +
            "                mark.onclick=function(){window.LgdTablet.openServiceMenu()};\n" +
            "                mark.onkeydown=function(e){if(e.key==='Enter'||e.key===' '){e.preventDefault();mark.click()}};\n" +
            "            });\n" +
            "            if (document.querySelector('[data-controller~=\"player-tablet\"]')) window.LgdTablet.stationPaired();\n" +
            "            if (!window.LgdTablet.stationSetupAllowed()) {\n" +
            "                var pairing=document.querySelector('.tablet-setup-content');\n" +
            "                if(pairing) pairing.textContent='Pro sp\u00e1rov\u00e1n\u00ed klepn\u011bte na logo LGD.';\n" +
            "            }\n" +
            "        })()"
    }
}
