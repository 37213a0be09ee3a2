/*
 * Hosts one page view at a time in a full-screen, non-cancelable dialog. show swaps pages and runs
 * the outgoing page's leave callback, and countDownTo starts a ticker that reposts itself each
 * second. closed should follow the dialog going away, so the ticker stops and the last leave
 * callback runs. The back key and the close button only call onClose.
 */
package cz.welribex.lgd.tablet

import android.app.Activity
import android.app.Dialog
import android.os.Build
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView

/**
 * A full-screen, non-cancelable service dialog with one content page at a time,
 * an optional back button and a countdown line.
 */
class ServiceSheet(private val activity: Activity, private val onClose: () -> Unit) {
    val dialog: Dialog = Dialog(activity, R.style.Theme_LgdTablet_Service)

    /**
     * Inflating against a throwaway FrameLayout without attaching lets the root's layout params be
     * read.
     */
    private val root = activity.layoutInflater.inflate(R.layout.service_sheet, FrameLayout(activity), false)
    private val content: FrameLayout = root.findViewById(R.id.sheet_content)
    private val back: View = root.findViewById(R.id.sheet_back)
    private val countdown: TextView = root.findViewById(R.id.sheet_countdown)

    private var leave: (() -> Unit)? = null
    private var deadline = 0L

    /** The page the sheet currently holds; null until [show] sets one. */
    var page: View? = null
        private set

    /**
     * Replaces the current page with [next]. The back button shows only when [onBack] is given;
     * [onLeave] runs when this page is replaced or the sheet is closed.
     */
    fun show(next: View, onBack: (() -> Unit)? = null, onLeave: (() -> Unit)? = null) {
        // The new callback is stored before the old one runs, so an old callback that calls show
        // again cannot be run twice.
        val left = leave
        leave = onLeave
        left?.invoke()
        content.removeAllViews()
        content.addView(next, FrameLayout.LayoutParams(-1, -1))
        page = next
        back.visibility = if (onBack == null) View.GONE else View.VISIBLE
        // The listener is replaced on every show; with no onBack it does nothing.
        back.setOnClickListener { onBack?.invoke() }
    }

    /** Shows the countdown and updates it once a second until [until] (elapsed realtime) passes. */
    fun countDownTo(until: Long) {
        deadline = until
        countdown.visibility = View.VISIBLE
        // Removing any pending tick first keeps repeated calls from running two tickers.
        countdown.removeCallbacks(tick)
        tick.run() // shows the first second, then counts itself down to zero
    }

    private val tick = object : Runnable {
        override fun run() {
            // Remaining time rounds up: 1500 ms left shows 2 and 1 ms shows 1, while at or past
            // the deadline it shows 0 and stops reposting.
            val seconds = ((deadline - SystemClock.elapsedRealtime() + 999) / 1000).coerceAtLeast(0)
            countdown.text = activity.getString(R.string.service_locks_in, seconds)
            if (seconds > 0) countdown.postDelayed(this, 1000)
        }
    }

    /** The dialog went away: the current page's leave callback runs, the countdown stops. */
    fun closed() {
        countdown.removeCallbacks(tick)
        val left = leave
        left?.invoke()
        leave = null
    }

    /** Hides the system bars for the dialog's window; they come back transiently on a swipe. */
    private fun hideSystemBars() {
        val window = dialog.window ?: return
        // API 30 added the insets controller; older versions use sticky immersive flags for the
        // same swipe-to-reveal behavior.
        if (Build.VERSION.SDK_INT >= 30) {
            window.insetsController?.run {
                hide(WindowInsets.Type.systemBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                )
        }
    }

    init {
        dialog.setContentView(root)
        // The back key closes through onClose instead of cancelling the dialog.
        dialog.setCancelable(false)
        // Both back down and up are consumed, but only the up calls onClose, so one press closes
        // once.
        dialog.setOnKeyListener { _, code, event ->
            if (code == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) onClose()
            code == KeyEvent.KEYCODE_BACK
        }
        dialog.window?.run {
            // -1 is MATCH_PARENT in both directions, and the screen stays on while the dialog is
            // showing.
            setLayout(-1, -1)
            addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // The bars are hidden again on every show.
        dialog.setOnShowListener { hideSystemBars() }
        root.findViewById<View>(R.id.sheet_close).setOnClickListener { onClose() }
    }
}
