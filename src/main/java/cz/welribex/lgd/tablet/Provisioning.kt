package cz.welribex.lgd.tablet

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.os.PersistableBundle

/**
 * Answers for the device-owner provisioning flow:
 *
 *  1. `GET_PROVISIONING_MODE` — which provisioning mode to request, see [selectMode].
 *  2. `ADMIN_POLICY_COMPLIANCE` — finishing enrollment, see [finishEnrollment].
 */
object Provisioning {
    /**
     * The mode to answer `GET_PROVISIONING_MODE` with, or null to answer with
     * nothing at all. Only the fully managed device mode is ever chosen: it is
     * returned when it is among the [offered] modes, or on API 29..30 when no
     * list of allowed modes was sent.
     */
    fun selectMode(offered: List<Int>?, sdk: Int): Int? = when {
        // On API 29-30 a missing allowed-modes extra still gets fully managed mode; from 31 on,
        // the offered list must include it.
        sdk in DEVICE_OWNER_DISCLOSURE_API until DEVICE_OWNER_API && offered == null -> DEVICE_OWNER
        else -> offered?.firstOrNull { it == DEVICE_OWNER }
    }

    /**
     * Completes enrollment when this app is the device owner: remembers a
     * station ticket from the admin extras once, then schedules the
     * post-enrollment job. Returns false if the app is not the device owner.
     */
    fun finishEnrollment(context: Context, intent: Intent): Boolean {
        // Not owner: the extras are not read and no job is scheduled.
        if (!Kiosk.isOwner(context)) return false
        val preferences = context.getSharedPreferences(TABLET_PREFERENCES, Context.MODE_PRIVATE)
        val extras =
            intent.getParcelableExtra<PersistableBundle>(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE)
        // The admin extras are taken only once; a valid ticket is remembered
        // for the later station setup.
        if (
            extras != null &&
            !preferences.getBoolean("enrollment_station_received", false)
        ) {
            // An incomplete or invalid ticket leaves the received flag unset, so later extras can
            // still be taken.
            StationTicket
                .fromParts(
                    extras.getString("server"),
                    extras.getString("workplace"),
                    extras.getString("code"),
                )?.let {
                    StationSetup(preferences).remember(it)
                    preferences.edit().putBoolean("enrollment_station_received", true).apply()
                }
        }
        // Scheduled on every owner compliance call, whether or not a ticket arrived.
        EnrollmentHomeJob.afterEnrollment(context)
        return true
    }

    private const val DEVICE_OWNER = DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE

    /**
     * Bounds for selectMode's range check: 29 inclusive, 31 exclusive.
     */
    private const val DEVICE_OWNER_DISCLOSURE_API = 29

    private const val DEVICE_OWNER_API = 31

    /**
     * The server used for setup: the saved one, else the invitation's server,
     * else the default server.
     */
    fun setupServer(
        saved: String?,
        invitation: StationTicket?,
    ): String = saved ?: invitation?.server ?: "https://frontdesk.example"
}
