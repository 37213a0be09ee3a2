package cz.welribex.lgd.tablet

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun kioskStartsAsOwnerOnThePinScreen() {
        Host.makeOwner()
        val activity = Host.launch().get()
        val dpm = activity.getSystemService(DevicePolicyManager::class.java)
        assertTrue(dpm.isLockTaskPermitted(activity.packageName))
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, activity.getSystemService(ActivityManager::class.java).lockTaskModeState)
        val screen = activity.findViewById<android.view.View>(R.id.pin_screen)
        println(Host.texts(screen))
        assertTrue(Host.texts(screen).contains(activity.getString(R.string.set_pin)))
    }
}
