/*
 * Produces a growing retry delay: each nextDelay call returns the stored value and doubles it up
 * to the cap, and reset restores the start.
 */
package cz.welribex.lgd.tablet

import kotlin.math.min

/** Exponential retry delay in milliseconds: starts at `first`, doubles per
 *  failure, and caps at `max`. Not thread-safe. */
class Backoff(private val first: Long = 2_000, private val max: Long = 30_000) {
    private var next = first

    /** Delay to wait before the next retry. */
    fun nextDelay(): Long {
        val d = next
        // With the defaults the delays run 2000, 4000, 8000, 16000, then 30000 on every later
        // call.
        next = min(next * 2, max)
        return d
    }

    /** After a success: start small again. */
    fun reset() {
        next = first
    }
}
