package cz.welribex.lgd.tablet

import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The tablet page in the WebView: paired start, page states, the service menu, pairing links, the bridge. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DrawingWebView::class])
class PageTest {
    private val server = "https://127.0.0.1:9"
    private val pin = "2468"

    private fun start(paired: Boolean, vararg cookies: String): ActivityController<MainActivity> {
        Host.makeOwner()
        PinStore(Host.prefs).create(pin)
        Host.prefs.edit().putString("server", server).putBoolean("station_paired", paired).apply()
        cookies.forEach { CookieManager.getInstance().setCookie("$server/tablet", it) }
        return Host.launch().also { controller ->
            val activity = controller.get()
            Host.waitFor { activity.web != null || activity.findViewById<TextView?>(R.id.pin_screen) != null }
        }
    }

    private fun paired() = start(true, "theme=dark", "lgd_tablet=abc").get()

    private val MainActivity.page get() = Shadow.extract<DrawingWebView>(web!!)

    /** Plays the current URL's load; [kind] answers the page check, as the page's script would. */
    private fun MainActivity.load(kind: String? = null) {
        val view = web!!
        view.webViewClient.onPageStarted(view, view.url, null)
        view.webViewClient.onPageFinished(view, view.url); Host.idle()
        kind?.let { answer("\"$it\"") }
    }

    private fun MainActivity.answer(value: String) {
        page.lastEvaluatedJavascriptCallback.onReceiveValue(value); Host.idle()
    }

    private fun MainActivity.bridge() = page.getJavascriptInterface("LgdTablet") as TabletBridge

    /** Enters [value] into the service PIN dialog and waits for the check. */
    private fun enterPin(value: String): EditText {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val input = Host.find(dialog.window!!.decorView, EditText::class.java)!!
        input.setText(value)
        val ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        ok.performClick()
        Host.waitFor { ok.isEnabled }
        return input
    }

    private fun latestMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    private fun request(url: String, method: String = "GET") = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = method
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun link(code: String, to: String = server) = Intent(Intent.ACTION_VIEW,
        Uri.parse("https://pairing.example/tablet-connect#server=${Uri.encode(to)}&workplace=reception&code=$code"))

    @Test
    fun pairedStartOpensThePageWithoutThePin() {
        val activity = paired()
        assertNull(activity.findViewById(R.id.pin_screen))
        assertEquals("$server/tablet", activity.web!!.url)
    }

    @Test
    fun pairedStartWithoutTheStationCookieUnpairsAndAsksForThePin() {
        val activity = start(true, "theme=dark").get()
        assertNotNull(activity.findViewById(R.id.pin_screen))
        assertNull(activity.web)
        assertFalse(Host.prefs.getBoolean("station_paired", true))
    }

    @Test
    fun thePlayerShowsOnceDrawnAndAPairingPageLocksTheTablet() {
        val activity = paired()
        assertNotNull(activity.bridge())
        val waiting = activity.overlay!!
        assertTrue(waiting.isShown)
        activity.load("player")
        assertFalse(waiting.isShown)
        activity.load("pairing")
        assertNotNull(activity.findViewById(R.id.pin_screen))
        assertNull(activity.web)
        assertFalse(Host.prefs.getBoolean("station_paired", true))
    }

    @Test
    fun aFailedLoadShowsTheOfflineScreenAndReloadsAfterAGrowingDelay() {
        val activity = paired()
        val page = activity.page
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_CONNECT
            override fun getDescription() = "refused"
        }
        for (delay in listOf(2_000L, 4_000L)) {
            val loads = page.loads
            activity.web!!.webViewClient.onReceivedError(activity.web!!, request("$server/tablet"), error)
            assertEquals(activity.getString(R.string.waiting_connection), activity.findViewById<TextView>(R.id.waiting_status).text)
            assertTrue(activity.overlay!!.isShown)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay - 1))
            assertEquals(loads, page.loads)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
            assertEquals(loads + 1, page.loads)
        }
    }

    @Test
    fun navigationStaysOnTheTabletPagesAndPairingNeedsAGrant() {
        val web = paired().web!!
        val client = web.webViewClient
        assertTrue(client.shouldOverrideUrlLoading(web, request("$server/admin")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://elsewhere.example/tablet")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("$server/tablet/pairing")))
        assertFalse(client.shouldOverrideUrlLoading(web, request("$server/tablet/signing")))
        val refused = client.shouldInterceptRequest(web, request("$server/tablet/pairing", "POST"))!!
        assertEquals(403, refused.statusCode)
        assertEquals(-1, refused.data.read())
        assertNull(client.shouldInterceptRequest(web, request("$server/tablet/signing")))
    }

    @Test
    fun theServiceMenuAsksForThePinAndReloadOffersInterruptOrStay() {
        val activity = paired()
        activity.load("player")
        activity.bridge().openServiceMenu()
        assertEquals(activity.getString(R.string.service_wrong_pin), enterPin("1111").error.toString())
        enterPin(pin)
        val menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        val items = listOf(R.string.service_reload, R.string.service_repair, R.string.service_server,
            R.string.service_settings, R.string.service_exit, R.string.service_release).map(activity::getString)
        assertEquals(items, menu.items.map { it.toString() })
        menu.clickOnItem(0); Host.idle()
        activity.answer("false")
        assertEquals(activity.getString(R.string.service_unsaved), latestMessage())
        val loads = activity.page.loads
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); Host.idle()
        assertEquals(loads + 1, activity.page.loads)
    }

    @Test
    fun aStationLinkIsConfirmedAfterThePinAndSubmittedOnItsFormOnce() {
        val controller = start(true, "lgd_tablet=abc")
        val activity = controller.get()
        activity.load("player")
        controller.newIntent(link("ab12-cd34")); Host.idle()
        activity.answer("true")
        enterPin(pin)
        assertEquals(activity.getString(R.string.station_replace, server), latestMessage())
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Host.idle()
        activity.answer("true")
        assertEquals("$server/tablet?workplace=reception", activity.web!!.url)
        activity.load()
        assertTrue(activity.page.lastEvaluatedJavascript.contains("form.elements.code.value = 'AB12CD34'"))

        controller.newIntent(link("ab12-cd34")); Host.idle()
        assertEquals(activity.getString(R.string.station_code_used), ShadowToast.getTextOfLatestToast())

        controller.newIntent(link("ef56", "https://127.0.0.1:10")); Host.idle()
        activity.answer("true")
        enterPin(pin)
        assertEquals(activity.getString(R.string.station_different_server, "https://127.0.0.1:10"), latestMessage())
        assertNull(StationSetup(Host.prefs).pending())
    }

    @Test
    fun aLockedTabletTakesTheStationCodeAfterThePin() {
        val controller = start(false)
        val activity = controller.get()
        controller.newIntent(link("ab12-cd34")); Host.idle()
        Host.submitPin(activity, pin)
        assertEquals("$server/tablet?workplace=reception", activity.web!!.url)
        activity.load()
        assertTrue(activity.page.lastEvaluatedJavascript.contains("'AB12CD34'"))
    }

    @Test
    fun theBridgeAnswersOnlyOnTheServersPagesWhileTheKioskHolds() {
        val activity = start(false).get()
        Host.submitPin(activity, pin)
        val bridge = activity.bridge()
        assertEquals("", bridge.version())
        activity.load()
        assertEquals("1.5", bridge.version())
        assertTrue(bridge.stationSetupAllowed())
        bridge.stationPaired()
        assertTrue(Host.prefs.getBoolean("station_paired", false))
        shadowOf(activity.getSystemService(ActivityManager::class.java)).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_NONE)
        assertEquals("", bridge.version())
        assertFalse(bridge.stationSetupAllowed())
    }
}
