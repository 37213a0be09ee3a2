package cz.welribex.lgd.tablet

import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Plays Android's part around the app in tests: device ownership, launches and the looper. */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()

    val prefs get() = app.getSharedPreferences("lgd_tablet", Context.MODE_PRIVATE)

    /** As `dpm set-device-owner` with Setup Wizard complete. */
    fun makeOwner() {
        shadowOf(app.getSystemService(DevicePolicyManager::class.java))
            .setDeviceOwner(ComponentName(app, AdminReceiver::class.java))
        Settings.Secure.putInt(app.contentResolver, Kiosk.USER_SETUP_COMPLETE, 1)
    }

    fun launch(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the looper until [done] holds, letting worker threads report back. */
    fun waitFor(seconds: Int = 10, done: () -> Boolean) {
        val until = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            Thread.sleep(20); idle()
        }
    }

    /** Types into the PIN screen, submits, and waits for the check's answer. */
    fun submitPin(activity: MainActivity, pin: String, repeat: String = pin) {
        activity.findViewById<EditText>(R.id.pin_entry).setText(pin)
        activity.findViewById<EditText>(R.id.pin_repeat).setText(repeat)
        val submit = activity.findViewById<Button>(R.id.pin_submit)
        submit.performClick()
        waitFor { submit.isEnabled }
    }

    /** The first view of [type] under [view]. */
    fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }

    /** The texts of the visible TextViews under [view], in order. */
    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
