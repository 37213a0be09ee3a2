/*
 * Robolectric tests of what MainActivity does on start and at the PIN screen. Host.makeOwner
 * decides between the kiosk path (lock task, PIN creation or unlock) and the provisioning guide.
 * PIN attempts go through Host.submitPin, and results are read from the status text or the stored
 * preferences. Lock task loss is played by setting the ActivityManager shadow's state and then
 * sending AdminReceiver the matching broadcast.
 */
package cz.welribex.lgd.tablet

import android.app.ActivityManager
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.view.View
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

/** Starting MainActivity as Android does: kiosk policy, provisioning guide and the service PIN. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * The PIN screen's status line, where PIN errors and waits appear.
     */
    private fun MainActivity.status() = findViewById<TextView>(R.id.pin_status).text.toString()

    @Test
    fun ownerStartAppliesThePolicyLocksTheTaskAndAsksForANewPin() {
        Host.makeOwner()
        val activity = Host.launch().get()
        val dpm = activity.getSystemService(DevicePolicyManager::class.java)
        // Owner start must both allow lock task for the app and enter it.
        assertTrue(dpm.isLockTaskPermitted(activity.packageName))
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, activity.getSystemService(ActivityManager::class.java).lockTaskModeState)
        val texts = Host.texts(activity.findViewById(R.id.pin_screen))
        // With no PIN stored, the screen asks for a new one and its repeat.
        assertTrue(texts.contains(activity.getString(R.string.set_pin)))
        assertTrue(texts.contains(activity.getString(R.string.repeat_pin)))
    }

    @Test
    fun unmanagedStartShowsTheProvisioningGuide() {
        val activity = Host.launch().get()
        val guide = activity.findViewById<View>(R.id.provisioning)
        assertEquals(activity.getString(R.string.provision_title), guide.findViewById<TextView>(R.id.provision_title).text)
        assertTrue(guide.findViewById<View>(R.id.provision_details).isShown)
        assertTrue(guide.findViewById<View>(R.id.provision_retry).isShown)
        assertTrue(guide.findViewById<View>(R.id.provision_updates).isShown)
        // Without owner status, lock task is not entered.
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, activity.getSystemService(ActivityManager::class.java).lockTaskModeState)
    }

    @Test
    fun creatingThePinChecksItStoresItHashedAndOpensServerSettings() {
        Host.makeOwner()
        val activity = Host.launch().get()
        // Three digits is refused as too short.
        Host.submitPin(activity, "123")
        assertEquals(activity.getString(R.string.setup_bad_pin), activity.status())
        // Two arguments fill the new and repeat fields, which differ here.
        Host.submitPin(activity, "1234", "1235")
        assertEquals(activity.getString(R.string.pin_mismatch), activity.status())
        Host.submitPin(activity, "1234")
        val stored = Host.prefs.getString("service_pin", null)!!
        // The stored value must not contain the plain PIN, and ServicePin.matches must verify
        // against it.
        assertFalse(stored.contains("1234"))
        assertTrue(ServicePin.matches("1234", stored))
        assertNotNull(activity.findViewById(R.id.setup_screen))
    }

    @Test
    fun unlockingCountsWrongPinsAndTheRightOneOpensThePlayer() {
        Host.makeOwner()
        PinStore(Host.prefs).create("1234")
        // A server is saved and pairing is off, so a good PIN opens the player page.
        Host.prefs.edit().putString("server", "https://127.0.0.1:9").putBoolean("station_paired", false).apply()
        val activity = Host.launch().get()
        Host.submitPin(activity, "9999")
        assertEquals(activity.getString(R.string.service_wrong_pin), activity.status())
        // "9990" to "9992" are the 2nd to 4th wrong PINs.
        repeat(3) { Host.submitPin(activity, "999$it") }
        // The fifth wrong PIN starts a 30 second wait.
        Host.submitPin(activity, "9995")
        assertEquals(activity.getString(R.string.pin_wait, 30), activity.status())
        // During the wait even the right PIN is refused.
        Host.submitPin(activity, "1234")
        assertEquals(activity.getString(R.string.pin_wait, 30), activity.status())
        Host.prefs.edit().remove("pin_retry_at").apply()   // the lockout has passed
        Host.submitPin(activity, "1234")
        assertNull(activity.findViewById(R.id.pin_screen))
        assertEquals("https://127.0.0.1:9/tablet", activity.web!!.url)
    }

    @Test
    fun losingLockTaskShowsKioskStartingUntilItReturns() {
        Host.makeOwner()
        val activity = Host.launch().get()
        val am = shadowOf(activity.getSystemService(ActivityManager::class.java))
        // The shadow's state is set before each broadcast, so what the app can query matches the
        // event.
        am.setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_NONE)
        AdminReceiver().onReceive(activity, Intent(DeviceAdminReceiver.ACTION_LOCK_TASK_EXITING))
        Host.idle()
        assertEquals(activity.getString(R.string.kiosk_starting), activity.findViewById<TextView>(R.id.provision_title).text)
        assertFalse(activity.findViewById<View>(R.id.provision_details).isShown)
        am.setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_LOCKED)
        // The entering event names the app's own package.
        AdminReceiver().onReceive(activity, Intent(DeviceAdminReceiver.ACTION_LOCK_TASK_ENTERING)
            .putExtra(DeviceAdminReceiver.EXTRA_LOCK_TASK_PACKAGE, activity.packageName))
        Host.idle()
        // The PIN screen returns once lock task is back.
        assertNotNull(activity.findViewById(R.id.pin_screen))
    }
}
