/*
 * Handles three broadcasts: the app's own package being replaced, TabletUpdater's install results
 * and StartupUpdates' results. After a replacement it records the new version code and may bring
 * MainActivity forward. A live updater gets the first claim on each TabletUpdater result through
 * onResult. The kiosk is reopened only for an unclaimed failure of the persisted pending commit.
 */
package cz.welribex.lgd.tablet

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller

class UpdateReceiver : BroadcastReceiver() {
    companion object {
        const val RESULT = "cz.welribex.lgd.tablet.UPDATE_RESULT"
        /**
         * Set by TabletUpdater.start and cleared by close, so it is null when no updater is alive,
         * for example after a process restart.
         */
        var onResult: ((Int, Int) -> Boolean)? = null
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                context.getSharedPreferences(TABLET_PREFERENCES, Context.MODE_PRIVATE)
                    .edit().putInt(UPDATED_VERSION, installedPackage(context).longVersionCode.toInt()).apply()
                if (StartupUpdates.replaced(context) || Kiosk.isOwner(context)) openKiosk(context)
            }
            RESULT -> {
                // Missing extras default to -1 and STATUS_FAILURE, so a malformed result counts as
                // a failure that isPending never matches.
                val id = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
                val status = intent.getIntExtra(
                    PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE
                )
                // A request for user action is never shown: its session is abandoned here even
                // when no updater is alive.
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION && id >= 0) {
                    runCatching { context.packageManager.packageInstaller.abandonSession(id) }
                }
                if (onResult?.invoke(id, status) != true && status != PackageInstaller.STATUS_SUCCESS &&
                    TabletUpdater.isPending(context, id) && Kiosk.isOwner(context)
                ) openKiosk(context)
            }
            StartupUpdates.RESULT -> StartupUpdates.receive(context, intent)
        }
    }

    private fun openKiosk(context: Context) {
        // Nothing opens after a staff exit this boot, and while the device is owned the kiosk
        // waits for user setup to complete.
        if (!Kiosk.staffExitedThisBoot(context) &&
            (!Kiosk.isOwner(context) || Kiosk.userSetupComplete(context))
        ) context.startActivity(Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/** The installed package: UPDATED_VERSION records its version code, and the labels show its name. */
internal fun installedPackage(context: Context): PackageInfo =
    context.packageManager.getPackageInfo(context.packageName, 0)
