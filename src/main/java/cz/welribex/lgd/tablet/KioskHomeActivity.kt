/*
 * Works as a pass-through HOME screen. On each launch it chooses MainActivity or the system
 * launcher from Kiosk's ownership, setup and staff-exit checks, starts that activity in a new task
 * and finishes itself.
 */
package cz.welribex.lgd.tablet

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * HOME while the kiosk owns the tablet. Stateless: routes to the kiosk, or
 * to the system launcher when the device is not managed, setup is not
 * complete, or staff exited the kiosk during this boot.
 */
class KioskHomeActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val managedHome = Kiosk.isOwner(this) && Kiosk.userSetupComplete(this)
        val next = if (managedHome && !Kiosk.staffExitedThisBoot(this)) {
            Intent(this, MainActivity::class.java)
        } else {
            Kiosk.systemHome(this)
        }
        startActivity(next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        // Finishing at once means this activity never shows a screen or stays on the back stack.
        finish()
    }
}
