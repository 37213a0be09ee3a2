/*
 * Keeps one pending station ticket in preferences for fifteen minutes, and records a fingerprint
 * of the last consumed ticket for the same time to reject resubmission. remember stores a ticket,
 * pending reads it back and expires it through the expired callback, and consume turns the pending
 * ticket into the submitted record.
 */
package cz.welribex.lgd.tablet

import android.content.SharedPreferences

class StationSetup(
    private val prefs: SharedPreferences,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val expired: () -> Unit = {}
) {
    private val key = "pending_station_setup"
    private val expires = "pending_station_expires"
    private val submitted = "submitted_station_fingerprint"
    private val submittedUntil = "submitted_station_until"
    private val lifetime = 15 * 60_000L

    // Returns false when the same ticket was submitted within the lifetime.
    fun remember(ticket: StationTicket): Boolean {
        if (now() < prefs.getLong(submittedUntil, 0) &&
            prefs.getString(submitted, null) == fingerprint(ticket)
        ) return false
        // Remembering the same ticket again does not extend its expiry.
        if (pending() != ticket) {
            prefs.edit().putString(key, ticket.appLink)
                .putLong(expires, now() + lifetime).apply()
        }
        return true
    }

    fun pending(): StationTicket? {
        val link = prefs.getString(key, null) ?: return null
        // Expired or unparsable links are cleared, and expired is invoked.
        if (now() < prefs.getLong(expires, 0)) {
            StationTicket.fromLink(link)?.let { return it }
        }
        clear()
        expired()
        return null
    }

    fun clear() {
        prefs.edit().remove(key).remove(expires).apply()
    }

    // Only the currently pending ticket is consumed. Example: consumed at time t, the same ticket
    // passed to remember returns false until t + 900000.
    fun consume(ticket: StationTicket): Boolean {
        if (pending() != ticket) return false
        prefs.edit()
            .remove(key).remove(expires)
            .putString(submitted, fingerprint(ticket))
            .putLong(submittedUntil, now() + lifetime)
            .apply()
        return true
    }

    private fun fingerprint(ticket: StationTicket) =
        Fingerprint.of(ticket.appLink.toByteArray(Charsets.UTF_8))
}
