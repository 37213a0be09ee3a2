package cz.welribex.lgd.tablet

import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Plays the WebView's renderer a little further: counts loads and draws at once on request. */
@Implements(WebView::class)
class DrawingWebView : ShadowWebView() {
    var loads = 0

    @Implementation
    public override fun loadUrl(url: String) {
        loads++
        super.loadUrl(url)
    }

    @Implementation
    fun postVisualStateCallback(requestId: Long, callback: WebView.VisualStateCallback) = callback.onComplete(requestId)
}
