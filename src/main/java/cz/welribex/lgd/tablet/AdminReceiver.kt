package cz.welribex.lgd.tablet

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent

/** The device admin component that [Kiosk] names in every DevicePolicyManager call. */
class AdminReceiver : DeviceAdminReceiver() {
    companion object {
        /** Set by the running MainActivity; called when the kiosk's policy state changes. */
        @Volatile
        var policyChanged: (() -> Unit)? = null
    }

    override fun onLockTaskModeEntering(context: Context, intent: Intent, pkg: String) {
        policyChanged?.invoke()
    }

    override fun onLockTaskModeExiting(context: Context, intent: Intent) {
        policyChanged?.invoke()
    }
}
