package cz.welribex.lgd.tablet

import android.content.Context
import android.os.BatteryManager
import android.webkit.JavascriptInterface

/**
 * The page's access to the app: opening the service menu, station setup and reporting station
 * health. Every method is gated by [trusted].
 */
class TabletBridge(
    private val context: Context,
    private val trusted: () -> Boolean,
    private val openMenu: () -> Unit,
    private val setupAllowed: () -> Boolean,
    private val paired: () -> Unit,
) {
    @Suppress("unused")   // called from the page via the "LgdTablet" JavaScript interface
    @JavascriptInterface
    fun openServiceMenu() { if (trusted()) openMenu() }

    @Suppress("unused")
    @JavascriptInterface
    fun stationSetupAllowed() = trusted() && setupAllowed()

    @Suppress("unused")
    @JavascriptInterface
    fun stationPaired() { if (trusted()) paired() }

    @Suppress("unused")
    @JavascriptInterface
    fun battery(): String {
        if (!trusted()) return "{}"
        val bm = context.getSystemService(BatteryManager::class.java)
        return """{"level":${bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)},""" +
            """"charging":${bm.isCharging}}"""
    }

    // Gated like the rest.
    @Suppress("unused")
    @JavascriptInterface
    fun version() = if (trusted()) installedPackage(context).versionName else ""
}
