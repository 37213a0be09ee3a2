/*
 * Shows an in-app update panel inside a host LinearLayout. It checks the release source on a
 * worker thread, offers any newer build, and stages an installer session when the user accepts.
 * The staged session is then either held for a paired Kiosk owner or committed, with the result
 * awaited by broadcast. All fields are changed on the UI thread, and worker results come back
 * through runOnUiThread, where they are dropped if the object closed or the source changed. The
 * host calls attach, then resume and pause as the activity does, and close at the end. A static
 * weak receiver lets receive route a result to the instance whose committing id matches.
 */
package cz.welribex.lgd.tablet

import android.app.Activity
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.lang.ref.WeakReference

class StartupUpdates(
    private val activity: Activity,
    private val source: () -> String,
    private val paired: () -> Boolean,
) {
    private val installer = activity.packageManager.packageInstaller
    /**
     * Posted in commit with a 120 000 ms delay, so an install that never reports back is treated
     * as failed.
     */
    private val timeout = Runnable { finishInstall(success = false) }
    private var panel: LinearLayout? = null
    private var offer: TabletRelease.Offer? = null
    private var currentSource: String? = null
    /**
     * Server whose check thread is in flight; it stops duplicate threads and lets a late result
     * detect that it is stale.
     */
    private var checking: String? = null
    private var checkedAt: Long? = null
    private var checkFailed = false
    private var busy = false
    private var resumed = false
    private var closed = false
    private var guideReceipt = false
    private var waitingPermission = false
    /**
     * Staged session id together with the source it came from, kept until takePrepared or close
     * takes it.
     */
    private var prepared: Pair<String, Int>? = null
    /**
     * Holds -1 while no commit is in flight, otherwise the session id awaiting its result.
     */
    private var committing = -1
    private var message = R.string.update_available

    fun attach(container: LinearLayout) {
        panel = container
        // Posting defers the first render until the view is laid out. The identity check skips it
        // if close cleared panel or attach was called again with another container.
        container.post {
            if (panel === container) {
                render()
                checkRelease()
            }
        }
    }

    fun resume() {
        resumed = true
        render()
        if (waitingPermission) {
            waitingPermission = false
            // This branch runs on return from the unknown-sources settings screen, and download
            // starts only if the permission was actually granted.
            if (activity.packageManager.canRequestPackageInstalls() && visible()) download()
        }
        checkRelease()
    }

    /**
     * The stored pair is cleared on every call, so a second call returns null. A session whose
     * origin does not match is abandoned instead of handed out.
     */
    fun takePrepared(origin: String): Int? {
        val candidate = prepared ?: return null
        prepared = null
        if (candidate.first == origin) return candidate.second
        runCatching { installer.abandonSession(candidate.second) }
        return null
    }

    fun pause() {
        resumed = false
    }

    fun close() {
        closed = true
        prepared?.let { runCatching { installer.abandonSession(it.second) } }
        prepared = null
        panel = null
        if (receiver?.get() === this) receiver = null
        activity.window.decorView.removeCallbacks(timeout)
    }

    private fun visible(): Boolean {
        val container = panel
        // isShown also requires the container's ancestors to be visible and attached to a window.
        return !closed && resumed && container != null && container.isShown
    }

    private fun checkRelease(force: Boolean = false) {
        if (!visible() || busy) return
        val server = source()
        // A new server resets the cached result, so an offer from the old source is never shown
        // for the new one.
        if (currentSource != server) {
            currentSource = server
            checkedAt = null
            checkFailed = false
            offer = null
            message = R.string.update_available
            render()
        }
        if (checking == server) return
        val maximumAge = 10_000L
        // Example: after a check at 5000 ms of elapsed realtime, non-forced checks return here
        // until 15000 ms; the retry button passes force.
        if (!force && checkedAt?.let { SystemClock.elapsedRealtime() - it < maximumAge } == true) return
        checking = server
        checkedAt = SystemClock.elapsedRealtime()
        Thread({
            val result = runCatching {
                try {
                    // NoRelease becomes a null offer, meaning no update, while any other exception
                    // makes the result a failure and sets checkFailed.
                    TabletRelease.available(server, installedPackage(activity).longVersionCode)
                } catch (e: TabletRelease.NoRelease) {
                    null
                }
            }
            activity.runOnUiThread {
                if (closed || checking != server || currentSource != server) return@runOnUiThread
                checking = null
                checkFailed = result.isFailure
                // The offer is kept while a download runs or a session is staged, because those
                // paths still rely on it.
                if (!busy && prepared == null) offer = result.getOrNull()
                render()
            }
        }, "tablet-startup-check").start()
    }

    private fun render() {
        val container = panel ?: return
        container.removeAllViews()
        // The updated-version note appears only on the provisioning panel.
        if (container.id == R.id.provision_updates && receiptForGuide()) {
            label(container, activity.getString(R.string.updated_version, installedPackage(activity).versionName))
        }
        val update = offer
        if (update == null) {
            if (checkFailed) {
                label(container, activity.getString(R.string.update_check_failed))
                button(container, R.string.update_check_retry) { checkRelease(force = true) }
            }
            return
        }
        label(container, activity.getString(message))
        // update_unlock means a staged session is waiting for the station, so no offer button is
        // shown.
        if (!busy && message != R.string.update_unlock) {
            button(container, R.string.update_offer) { requestInstall() }
        }
    }

    private fun label(container: LinearLayout, value: String) {
        container.addView(TextView(activity).apply {
            text = value
            setTextColor(0xffc8d3dc.toInt())
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        })
    }

    private fun button(container: LinearLayout, title: Int, action: () -> Unit) {
        val button = Button(activity)
        button.setText(title)
        button.isAllCaps = false
        button.setOnClickListener { action() }
        container.addView(button)
    }

    // Shows the "updated" note once per installed update on the provisioning guide.
    private fun receiptForGuide(): Boolean {
        val prefs = activity.getSharedPreferences(TABLET_PREFERENCES, Context.MODE_PRIVATE)
        val installed = installedPackage(activity).longVersionCode.toInt()
        // The note is latched in guideReceipt, so later renders keep it after the seen marker is
        // written. A new installed version that matches UPDATED_VERSION shows it again.
        if (!guideReceipt && visible() &&
            prefs.getInt(UPDATED_VERSION, 0) == installed &&
            prefs.getInt("guide_update_seen", 0) != installed
        ) {
            prefs.edit().putInt("guide_update_seen", installed).apply()
            guideReceipt = true
        }
        return guideReceipt
    }

    private fun requestInstall() {
        if (!visible() || offer == null || busy) return
        // When Kiosk.isOwner holds or the permission is already granted, the download starts
        // directly; otherwise settings opens and resume retries.
        if (Kiosk.isOwner(activity) || activity.packageManager.canRequestPackageInstalls()) {
            download()
        } else {
            message = R.string.update_permission
            render()
            waitingPermission = true
            try {
                activity.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${activity.packageName}")
                    )
                )
            } catch (e: ActivityNotFoundException) {
                // If the settings screen cannot start, resume will not download automatically, and
                // the message stays on update_permission.
                waitingPermission = false
            } catch (e: SecurityException) {
                waitingPermission = false
            }
        }
    }

    private fun download() {
        val update = offer ?: return
        val server = currentSource ?: return
        // source() is rechecked so nothing is staged for a server other than the one the offer
        // came from.
        if (busy || source() != server || !visible()) return
        busy = true
        message = R.string.update_downloading
        render()
        Thread({
            val session = runCatching {
                TabletRelease.stage(activity.applicationContext, server, update)
            }.getOrNull()
            activity.runOnUiThread {
                // If staging failed, the panel is hidden or the source changed, the session is
                // abandoned. The message shows failure only when staging itself returned nothing.
                if (session == null || !visible() || source() != server) {
                    if (session != null) runCatching { installer.abandonSession(session) }
                    busy = false
                    message = if (session == null) R.string.update_failed else R.string.update_available
                    if (!closed) render()
                    return@runOnUiThread
                }
                // A paired device owner keeps the staged session until the station unlocks it.
                if (paired() && Kiosk.isOwner(activity)) {
                    prepared = server to session
                    busy = false
                    message = R.string.update_unlock
                    render()
                } else {
                    commit(session)
                }
            }
        }, "tablet-startup-install").start()
    }

    private fun commit(session: Int) {
        try {
            committing = session
            // Registered before the commit so that receive can route the result to this instance.
            receiver = WeakReference(this)
            // commit() writes PENDING synchronously before the installer commit, so receive and
            // replaced can match the session later. check throws if the write fails, which ends in
            // finishInstall(false).
            check(preferences(activity).edit().putInt(PENDING, session).commit())
            message = R.string.update_installing
            render()
            // Block touches while the installer is running.
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            // FLAG_MUTABLE on Android 12+ lets the installer add its status extras. Using the
            // session id as request code keeps each session's PendingIntent distinct.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_MUTABLE
                } else {
                    0
                }
            val intent = Intent(activity, UpdateReceiver::class.java).setAction(RESULT)
            val target = PendingIntent.getBroadcast(activity, session, intent, flags).intentSender
            installer.openSession(session).use { it.commit(target) }
            // The timeout is armed only after a successful commit; any exception before this is
            // cleaned up by the catch.
            activity.window.decorView.postDelayed(timeout, 120_000)
        } catch (e: Exception) {
            finishInstall(success = false)
        }
    }

    private fun result(status: Int, intent: Intent) {
        // For pending user action the confirmation screen is launched and the wait continues. If
        // it cannot be shown, the status is not success, so it counts as a failure.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            val confirmation = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            if (visible() && confirmation != null && !Kiosk.isOwner(activity)) {
                try {
                    activity.startActivity(confirmation)
                    return
                } catch (e: ActivityNotFoundException) {
                } catch (e: SecurityException) {
                }
            }
        }
        finishInstall(status == PackageInstaller.STATUS_SUCCESS)
    }

    private fun finishInstall(success: Boolean) {
        // Returns early when nothing is committing, so a later timeout or duplicate result does
        // nothing.
        if (committing < 0) return
        if (!success) runCatching { installer.abandonSession(committing) }
        committing = -1
        receiver = null
        // On success PENDING stays, so replaced returns true once afterwards.
        if (!success) preferences(activity).edit().remove(PENDING).apply()
        busy = false
        activity.window.decorView.removeCallbacks(timeout)
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        message = if (success) R.string.update_installing else R.string.update_failed
        render()
    }

    companion object {
        const val PUBLIC_SOURCE = "https://reception.example"
        const val RESULT = "cz.welribex.lgd.tablet.STARTUP_INSTALL_RESULT"
        private const val PENDING = "user_install_session"
        /**
         * Weak, so the static field does not keep the activity alive. It is set in commit and
         * cleared by finishInstall or close.
         */
        private var receiver: WeakReference<StartupUpdates>? = null

        private fun preferences(context: Context): SharedPreferences =
            context.getSharedPreferences("tablet_updates", Context.MODE_PRIVATE)

        fun ownsSession(id: Int) = receiver?.get()?.committing == id

        /**
         * Returns true at most once per recorded session, because it removes the key.
         */
        fun replaced(context: Context): Boolean {
            val prefs = preferences(context)
            if (!prefs.contains(PENDING)) return false
            prefs.edit().remove(PENDING).apply()
            return true
        }

        fun receive(context: Context, intent: Intent) {
            val id = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
            val status = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE
            )
            // Intents for any session not recorded under PENDING are ignored.
            if (id < 0 || preferences(context).getInt(PENDING, -1) != id) return
            val owner = receiver?.get()
            if (owner != null && owner.committing == id) {
                owner.result(status, intent)
            } else if (status != PackageInstaller.STATUS_SUCCESS) {
                runCatching { context.packageManager.packageInstaller.abandonSession(id) }
                preferences(context).edit().remove(PENDING).apply()
            }
        }
    }
}
