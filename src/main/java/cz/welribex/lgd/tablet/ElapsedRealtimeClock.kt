/*
 * Supplies milliseconds since boot, counting deep sleep, as a no-argument function.
 */
package cz.welribex.lgd.tablet

import android.os.SystemClock

/** Clock backed by [SystemClock.elapsedRealtime]. */
internal object ElapsedRealtimeClock : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
