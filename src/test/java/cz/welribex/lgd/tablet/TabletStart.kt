package cz.welribex.lgd.tablet

import android.app.ActivityManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start, with Robolectric as the host: makes the app device owner with Setup Wizard complete
 * (as `dpm set-device-owner` would), launches MainActivity as the launcher does and prints what the
 * screen shows. Run it with `mvn -B -ntp test -Dtest=TabletStart`.
 */
@RunWith(RobolectricTestRunner::class)
class TabletStart {
    @Test
    fun start() {
        Host.makeOwner()
        val activity = Host.launch().get()
        val lockTask = activity.getSystemService(ActivityManager::class.java).lockTaskModeState
        println("Lock task: " + if (lockTask == ActivityManager.LOCK_TASK_MODE_LOCKED) "on" else "off")
        println("Screen:")
        Host.texts(activity.window.decorView).filter { it.isNotBlank() }.forEach { println("  $it") }
    }
}
