/*
 * Checks for a newer tablet release on a worker thread, stages it as a package installer session,
 * and commits it only once the page in the WebView agrees it is idle. Nearly all state is changed
 * on the main-thread handler: fetching, idle acquisition, committing and their timeouts are posted
 * Runnables, and the worker hands its result back through handler.post. The id of a commit in
 * progress is persisted, so previousInstallFinished and isPending can tell in a later process
 * whether that install may still be running. UpdateReceiver routes installer results into the
 * result lambda once start has registered it, and close cancels everything and abandons an
 * uncommitted staged session.
 */
package cz.welribex.lgd.tablet

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebView
import org.json.JSONObject

internal class TabletUpdater(context: Context, private val origin: String, private val view: WebView, private val ready: () -> Boolean) {
    companion object {
        private const val TAG = "LgdTabletUpdate"
        private const val NEXT_CHECK = "next_check"
        private const val PENDING_ID = "committing"
        /**
         * Thirty minutes (30 × 60,000 ms). This is both the normal delay between checks and the
         * longest a staged session may wait for an idle page before it is dropped.
         */
        private const val CHECK_INTERVAL = 30 * 60_000L
        /**
         * Five seconds between page acquisition attempts. One minute after a failure, which is
         * also the longest delay start waits before its first check.
         */
        private const val IDLE_RETRY = 5_000L
        private const val ERROR_RETRY = 60_000L

        private fun preferences(context: Context) = context.getSharedPreferences("tablet_updates", Context.MODE_PRIVATE)

        /**
         * Abandons installer sessions not owned by [StartupUpdates]. Returns false while the
         * session of a pending commit still exists.
         */
        fun previousInstallFinished(context: Context): Boolean {
            val preferences = preferences(context)
            val installer = context.packageManager.packageInstaller
            // -1 means no commit is pending, because real session ids are tested with >= 0.
            val pending = preferences.getInt(PENDING_ID, -1)
            // A pending session that StartupUpdates does not own is abandoned here too, so the
            // check below only reports whether its info is still visible.
            installer.mySessions.forEach { session ->
                if (!StartupUpdates.ownsSession(session.sessionId)) {
                    runCatching { installer.abandonSession(session.sessionId) }
                }
            }
            if (pending >= 0 && installer.getSessionInfo(pending) != null) return false
            // A pending id whose session has gone is cleared, so isPending stops matching it.
            if (pending >= 0) preferences.edit().remove(PENDING_ID).apply()
            return true
        }

        /**
         * A negative id never matches. A result broadcast without a session id, read as -1,
         * therefore never counts as pending.
         */
        fun isPending(context: Context, id: Int) = id >= 0 && preferences(context).getInt(PENDING_ID, -1) == id
    }

    private val app = context.applicationContext
    private val installer = app.packageManager.packageInstaller
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Id of the installer session that holds the downloaded build, or null when nothing is staged.
     * stagedAt is its elapsedRealtime, used for the 30-minute age limit.
     */
    private var staged: Int? = null
    private var stagedAt = 0L
    /**
     * Bumped by navigating. acquireIdlePage compares it before and after the script, so a
     * navigation during the call prevents the commit.
     */
    private var page = 0L
    /**
     * Generation counter: each attempt and each acquire timeout increments it, so a script
     * callback from an older attempt sees a mismatch and does nothing.
     */
    private var acquisition = 0L
    /**
     * Start time of the last fetch, which resumed uses to allow at most one immediate check every
     * 10 s.
     */
    private var checkedAt: Long? = null
    private var fetching = false
    private var closed = false
    var committing = false
        private set

    /**
     * UpdateReceiver calls this with each installer result. It returns false for any session other
     * than the one being committed, which leaves that result to the receiver. A request for user
     * action is cancelled rather than shown, and any other status, success or failure, ends the
     * commit.
     */
    private val result: (Int, Int) -> Boolean = result@{ id, status ->
        if (!committing || id != staged) return@result false
        if (status != PackageInstaller.STATUS_SUCCESS) Log.w(TAG, "Installer status $status")
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) cancelCommit() else finishCommit()
        true
    }

    private val fetch = Runnable { fetchRelease() }
    private val tryIdle = Runnable { acquireIdlePage() }
    /**
     * Runs when the script has not answered within 10 s. Bumping acquisition makes the late
     * callback a no-op, and the page is released in case acquire did succeed.
     */
    private val acquireTimeout = Runnable {
        acquisition += 1
        releasePage(); handler.postDelayed(tryIdle, IDLE_RETRY)
    }
    /**
     * Cancels a commit that has had no installer result within 120 s.
     */
    private val commitTimeout = Runnable { cancelCommit() }

    /**
     * A prepared session skips the check and goes straight to acquisition. Otherwise the delay
     * until the stored NEXT_CHECK is clamped to 0..60 s: a time 45 minutes away still checks after
     * 60 s, and a past time checks at once.
     */
    fun start(prepared: Int? = null) {
        UpdateReceiver.onResult = result
        if (prepared != null) {
            staged = prepared; stagedAt = SystemClock.elapsedRealtime(); handler.post(tryIdle)
        } else {
            val delay = preferences(app).getLong(NEXT_CHECK, 0L) - System.currentTimeMillis()
            handler.postDelayed(fetch, delay.coerceIn(0L, ERROR_RETRY))
        }
    }

    fun resumed() {
        // Runs only when idle. A null checkedAt makes the let yield null, which passes the !=
        // false test. A check started 4 s ago yields false and blocks; one started 12 s ago
        // passes.
        if (!closed && !fetching && staged == null && !committing &&
            checkedAt?.let { SystemClock.elapsedRealtime() - it >= 10_000L } != false
        ) {
            // Removing a queued fetch first keeps the check from running twice.
            handler.removeCallbacks(fetch)
            handler.post(fetch)
        }
    }

    fun navigating() {
        page += 1
    }

    fun close() {
        closed = true
        handler.removeCallbacksAndMessages(null)
        if (UpdateReceiver.onResult === result) UpdateReceiver.onResult = null
        // A session that is already committing is left to the installer so the install can
        // complete.
        if (!committing) staged?.let(::abandon)
    }

    private fun fetchRelease() {
        // Checks run only while Kiosk.isOwner reports true.
        if (closed || fetching || staged != null || !Kiosk.isOwner(app)) return
        fetching = true; checkedAt = SystemClock.elapsedRealtime()
        // The worker thread touches only its own locals. All fields are updated back on the main
        // thread inside handler.post.
        Thread({
            var id: Int? = null
            var delay = CHECK_INTERVAL
            try {
                // Gets the installed version code for comparison. A null build leaves id null;
                // otherwise stage returns the new session id.
                val build = TabletRelease.available(origin, installedPackage(app).longVersionCode)
                if (build != null) id = TabletRelease.stage(app, origin, build)
            } catch (_: TabletRelease.NoRelease) {
            } catch (error: Exception) {
                Log.w(TAG, "Release check failed", error); delay = ERROR_RETRY
            }
            handler.post {
                fetching = false
                when {
                    // If close ran while the worker was busy, its session is abandoned so it is
                    // not left behind.
                    closed -> id?.let(::abandon)
                    id == null -> handler.postDelayed(fetch, delay)
                    else -> { staged = id; stagedAt = SystemClock.elapsedRealtime(); acquireIdlePage() }
                }
            }
        }, "tablet-release").start()
    }

    private fun acquireIdlePage() {
        val id = staged ?: return
        if (closed || committing) return
        // A build staged 30 minutes or more ago, or one staged after ownership is lost, is
        // abandoned, and a fresh check replaces it.
        if (SystemClock.elapsedRealtime() - stagedAt >= CHECK_INTERVAL || !Kiosk.isOwner(app)) {
            abandon(id); staged = null; handler.post(fetch); return
        }
        // If the page is not ready, retry in 5 s without calling into it.
        if (!ready()) { handler.postDelayed(tryIdle, IDLE_RETRY); return }
        val expectedPage = page
        val expected = ++acquisition
        // True only if the page is on the configured origin, in the top frame, and its acquire()
        // returns true. JSONObject.quote embeds the origin as a JavaScript string literal. The
        // callback receives the result as JSON text, such as "true" or "false".
        val script = "location.origin === ${JSONObject.quote(origin)} && window === window.top && !!window.LgdTabletUpdates && window.LgdTabletUpdates.acquire() === true"
        // The timeout is armed before the call, so a callback that never arrives still leads to a
        // retry.
        handler.postDelayed(acquireTimeout, 10_000L)
        view.evaluateJavascript(script) { value ->
            if (closed || expected != acquisition) return@evaluateJavascript
            handler.removeCallbacks(acquireTimeout)
            // Commits only if no navigation happened during the call and the page is still ready
            // and the device still owned.
            if (value == "true" && page == expectedPage && ready() && Kiosk.isOwner(app)) commit(id)
            else {
                // Any value other than "false", including "true" that lost to a navigation, may
                // mean acquire succeeded, so the page is released.
                if (value != "false") releasePage()
                handler.postDelayed(tryIdle, IDLE_RETRY)
            }
        }
    }

    private fun commit(id: Int) {
        try {
            // Cookies are written to disk before an install that may end the process.
            CookieManager.getInstance().flush()
            // A synchronous commit puts the pending id and a next check one minute out on disk
            // before the install can start. If the write fails, check throws and the catch
            // cancels.
            check(preferences(app).edit().putInt(PENDING_ID, id)
                    .putLong(NEXT_CHECK, System.currentTimeMillis() + ERROR_RETRY).commit()
            )
            committing = true
            var flags = PendingIntent.FLAG_UPDATE_CURRENT
            // From API 31 a PendingIntent must state its mutability. It is mutable so the
            // installer can add its status extras.
            if (Build.VERSION.SDK_INT >= 31) flags = flags or PendingIntent.FLAG_MUTABLE
            // The session id is used as the request code, so each session gets its own
            // PendingIntent.
            val callback = PendingIntent.getBroadcast(
                app, id,
                Intent(app, UpdateReceiver::class.java).setAction(UpdateReceiver.RESULT), flags
            )
            installer.openSession(id).use { it.commit(callback.intentSender) }
            handler.postDelayed(commitTimeout, 120_000L)
        } catch (error: Exception) {
            Log.w(TAG, "Could not commit update", error); cancelCommit()
        }
    }

    private fun cancelCommit() {
        // Abandons the session. While its info is still visible, this runs again every 2 s through
        // commitTimeout, and once the info is gone the commit finishes.
        val id = staged ?: return
        abandon(id)
        if (installer.getSessionInfo(id) == null) finishCommit() else handler.postDelayed(commitTimeout, 2_000L)
    }

    private fun finishCommit() {
        // Clears the persisted id and schedules the next check in one minute, whatever the
        // outcome.
        preferences(app).edit().remove(PENDING_ID).apply()
        handler.removeCallbacks(commitTimeout); committing = false; staged = null
        releasePage(); handler.postDelayed(fetch, ERROR_RETRY)
    }

    private fun releasePage() {
        // Guarded on the page side as well, so it does nothing where LgdTabletUpdates is missing.
        if (!closed) view.evaluateJavascript("window.LgdTabletUpdates && window.LgdTabletUpdates.release()", null)
    }

    /**
     * Failures to abandon are ignored, and .let {} makes the result Unit.
     */
    private fun abandon(id: Int) = runCatching { installer.abandonSession(id) }.let {}
}
