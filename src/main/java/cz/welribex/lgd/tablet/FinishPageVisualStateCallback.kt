package cz.welribex.lgd.tablet

import android.view.View
import android.webkit.WebView

/**
 * A `postVisualStateCallback` for the page now on screen. When Chromium has
 * committed a frame of it, remove the loading cover so the page shows.
 */
internal class FinishPageVisualStateCallback(
    private val activity: MainActivity,
    private val webView: WebView,
) : WebView.VisualStateCallback() {
    /**
     * requestId is compared with the activity's load generation, so the callback must have been
     * posted with that generation as its id.
     */
    override fun onComplete(requestId: Long) {
        // Ignore stale callbacks: another WebView, an older load generation, or
        // a load that has since failed keeps its cover.
        if (activity.web === webView && requestId == activity.loadGeneration && !activity.loadFailed) {
            activity.overlay?.visibility = View.GONE
            activity.syncWebAccessibility()
        }
    }
}
