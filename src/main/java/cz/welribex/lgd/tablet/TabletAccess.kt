package cz.welribex.lgd.tablet

/**
 * The tablet's access policy as a value, with the clock injected: whether the player is open and
 * whether the short station-setup window is running.
 */
class TabletAccess(private val clock: () -> Long) {

    companion object {
        const val STATION_SETUP_WINDOW = 5 * 60 * 1000L

        /** True if the cookie header carries a non-blank lgd_tablet value. */
        fun hasStationCookie(cookies: String?) = (cookies ?: "").split(';')
            .any { it.trim().let { pair -> pair.startsWith("lgd_tablet=") && pair.substringAfter('=').isNotBlank() } }
    }

    @Volatile var playerOpen = false
        private set

    @Volatile private var setupUntil = 0L

    fun openPlayer() { playerOpen = true }

    /** Locks first; reopens the player only for a paired tablet with a PIN and a station cookie. */
    fun openPairedPlayer(pinConfigured: Boolean, paired: Boolean, cookies: String?): Boolean {
        lock()
        if (pinConfigured && paired && hasStationCookie(cookies)) {
            openPlayer()
            return true
        }
        return false
    }

    fun allowStationSetup() {
        check(playerOpen)
        setupUntil = clock() + STATION_SETUP_WINDOW
    }

    fun stationSetupAllowed() = playerOpen && clock() < setupUntil

    fun endStationSetup() { setupUntil = 0 }

    fun lock() {
        playerOpen = false
        endStationSetup()
    }
}
