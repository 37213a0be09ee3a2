package cz.welribex.lgd.tablet

import android.content.SharedPreferences

/**
 * Service-menu PIN storage. It persists the salted digest only, behind a
 * general rate limit, in the same process-wide critical section.
 */
class PinStore(private val prefs: SharedPreferences) {
    /** The outcome of checking an entered PIN. */
    sealed class Result {
        /** The PIN is correct; its failure counter has been reset. */
        object Accepted : Result()

        /** The PIN is wrong; the attempt counted toward the limit. */
        object Wrong : Result()

        /** Too many consecutive mistakes — wait [seconds]s before the next try. */
        data class Wait(val seconds: Long) : Result()
    }

    /** Whether a PIN is set — false on the very first use of the menu. */
    fun configured(): Boolean = prefs.contains(KEY)

    /**
     * Set the first PIN, exactly once, written with a synchronous commit.
     * Returns false if a PIN is already set, [pin] is malformed, or the
     * write fails; there is no path that changes an existing PIN.
     */
    fun create(pin: String): Boolean = synchronized(LOCK) {
        if (configured() || !ServicePin.valid(pin)) return@synchronized false
        prefs.edit().putString(KEY, ServicePin.hash(pin)).commit()
    }

    /**
     * Check [pin], updating the stored failure counter. Writes are committed
     * synchronously so that killing the process cannot undo counted attempts.
     */
    fun verify(pin: String): Result = synchronized(LOCK) {
        // Wall-clock time, so the deadline outlasts a reboot; the clamp below bounds clock steps.
        val now = System.currentTimeMillis()
        // Clamp the remaining wait to the 30 s lockout, so a deadline far in the
        // future (for example after a clock step) cannot block longer.
        val wait = (prefs.getLong(RETRY_AT, 0) - now).coerceIn(0, 30_000)
        if (wait > 0) {
            // Rounds up to whole seconds: 1 ms left reports 1 s, 30 000 ms reports 30.
            return Result.Wait((wait + 999) / 1000)
        }
        // Malformed input skips the costly PBKDF2 derivation but still counts as a failure.
        if (ServicePin.valid(pin) && ServicePin.matches(pin, prefs.getString(KEY, null))) {
            prefs.edit().remove(FAILURES).remove(RETRY_AT).commit()
            return Result.Accepted
        }
        val failures = prefs.getInt(FAILURES, 0) + 1
        return if (failures >= 5) {
            // The fifth consecutive miss starts the 30 s lockout and resets the count, so five
            // more tries follow it.
            prefs.edit().putInt(FAILURES, 0).putLong(RETRY_AT, now + 30_000).commit()
            Result.Wait(30)
        } else {
            prefs.edit().putInt(FAILURES, failures).commit()
            Result.Wrong
        }
    }

    private companion object {
        /**
         * Shared by every instance, so stores on the same prefs cannot interleave
         * read-modify-write.
         */
        private val LOCK = Any()
        const val KEY = "service_pin"
        const val FAILURES = "pin_failures"
        const val RETRY_AT = "pin_retry_at"
    }
}
