/*
 * Stand-in for androidx.core (core-ktx), which no registry reachable here serves: only the
 * View.isVisible extension that MainActivity uses.
 */
package androidx.core.view

import android.view.View

/** True when the view is VISIBLE; setting false makes it GONE. */
inline var View.isVisible: Boolean
    get() = visibility == View.VISIBLE
    set(value) {
        visibility = if (value) View.VISIBLE else View.GONE
    }
