/*
 * Wraps the DevicePolicyManager calls that turn the tablet into a single-app kiosk while the app
 * is Device Owner. apply installs lock-task, HOME, keyguard, status bar, power, update and
 * user-restriction policy. leave undoes only pinning, the status bar and the keyguard, and stamps
 * the boot. release reverses what apply set, then gives up ownership. The staff-exit stamp is read
 * by KioskHomeActivity and EnrollmentHomeJob and is stored as staff_exit_boot in the lgd_tablet
 * preferences, keyed to the boot_count global setting.
 */
package cz.welribex.lgd.tablet

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.app.admin.SystemUpdatePolicy
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.BatteryManager
import android.os.UserManager
import android.provider.Settings

/**
 * Whole-app lock-task and kiosk policy, gated on Device Owner. The app is its
 * own launcher while it owns the device.
 */
object Kiosk {
    /** User restrictions added once the tablet is owned; reversed in
     *  `release`. */
    private val RESTRICTIONS = listOf(
        UserManager.DISALLOW_SAFE_BOOT,   // no safe mode
        UserManager.DISALLOW_ADD_USER,    // no extra users
        UserManager.DISALLOW_USB_FILE_TRANSFER,    // no mtp/ptp file pulls off the device
        UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA)       // no external media mounted as storage

    /**
     * Key of the Settings.Secure value that userSetupComplete reads and that EnrollmentHomeJob's
     * trigger URI watches.
     */
    const val USER_SETUP_COMPLETE = "user_setup_complete"

    fun isOwner(context: Context): Boolean =
        policy(context).isDeviceOwnerApp(context.packageName)

    /** Has Setup Wizard finished for this user? */
    fun userSetupComplete(context: Context): Boolean =
        Settings.Secure.getInt(context.contentResolver, USER_SETUP_COMPLETE, 0) == 1

    /** Kiosk policy and lock-task packages while we are Device Owner and
     *  setup is complete. */
    fun apply(activity: Activity) {
        // Every policy call below needs Device Owner rights, so without ownership, or before setup
        // finishes, nothing is changed.
        if (!isOwner(activity) || !userSetupComplete(activity)) return
        val dpm = policy(activity)
        val admin = admin(activity)
        val pkg = activity.packageName
        // Listing only this package is what lets the app enter lock task; leave and release empty
        // this list to stop it.
        dpm.setLockTaskPackages(admin, arrayOf(pkg))
        dpm.setLockTaskFeatures(admin, 0)  // no home button / notifications
        preferManagedHome(activity)

        // The keyguard and the status bar are turned off here, and both leave and release turn
        // them back on.
        dpm.setKeyguardDisabled(admin, true)
        dpm.setStatusBarDisabled(admin, true)
        // Keep the screen on while plugged into any power source.
        dpm.setGlobalSetting(admin, Settings.Global.STAY_ON_WHILE_PLUGGED_IN,
            (BatteryManager.BATTERY_PLUGGED_AC or
            BatteryManager.BATTERY_PLUGGED_USB or
            BatteryManager.BATTERY_PLUGGED_WIRELESS).toString())
        // Automatic system updates only inside a nightly window (02:00-05:00).
        dpm.setSystemUpdatePolicy(admin,
            SystemUpdatePolicy.createWindowedInstallPolicy(120, 300))

        // Restrictions are added again on every call, and release clears the same list.
        for (r in RESTRICTIONS) dpm.addUserRestriction(admin, r)
    }

    /** While we own the device, HOME resolves to the kiosk itself. */
    fun preferManagedHome(context: Context) {
        val dpm = policy(context)
        val admin = admin(context)
        val homeFilter = IntentFilter(Intent.ACTION_MAIN)
            .apply { addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT) }
        // Clearing first removes any earlier persistent preference of this package, so repeated
        // calls leave a single HOME mapping to KioskHomeActivity.
        dpm.clearPackagePersistentPreferredActivities(admin, context.packageName)
        dpm.addPersistentPreferredActivity(admin, homeFilter,
            ComponentName(context, KioskHomeActivity::class.java))
    }

    /** Is pinning currently permitted (we are a lock-task package)? */
    fun canPin(context: Context): Boolean =
        policy(context).isLockTaskPermitted(context.packageName)

    /** Is the kiosk actually pinned right now? */
    fun enforced(context: Context): Boolean =
        isOwner(context) && canPin(context) &&
            context.getSystemService(ActivityManager::class.java).lockTaskModeState ==
                ActivityManager.LOCK_TASK_MODE_LOCKED

    /** Install the console CA as a trusted certificate (best-effort). */
    fun installCa(context: Context, encoded: ByteArray): Boolean =
        isOwner(context) && policy(context).installCaCert(admin(context), encoded)

    /** The first exported HOME activity of another package, or the system
     *  settings when there is none. */
    fun systemHome(activity: Activity): Intent {
        // MATCH_DEFAULT_ONLY limits results to activities whose filters include CATEGORY_DEFAULT.
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val other: ResolveInfo? = activity.packageManager
            .queryIntentActivities(home, PackageManager.MATCH_DEFAULT_ONLY)
            .firstOrNull {
                // Skips this app's own HOME activity, so the result never leads back to
                // KioskHomeActivity.
                it.activityInfo.packageName != activity.packageName && it.activityInfo.exported
            }
        return if (other == null) {
            // When no other launcher is installed, system Settings becomes the way out of the
            // kiosk.
            Intent(Settings.ACTION_SETTINGS)
        } else {
            home.setComponent(ComponentName(other.activityInfo.packageName, other.activityInfo.name))
        }
    }

    /** Did staff leave the kiosk during this boot? Keyed to the boot count so
     *  the stamp does not carry into a later boot. False whenever the boot
     *  count is unreadable. */
    fun staffExitedThisBoot(context: Context): Boolean {
        // -1 marks an unreadable boot count, and the boot >= 0 check then returns false even if
        // the stored stamp is also -1.
        val boot = Settings.Global.getInt(context.contentResolver, "boot_count", -1)
        return boot >= 0 &&
            context.getSharedPreferences(TABLET_PREFERENCES, Context.MODE_PRIVATE)
                .getInt("staff_exit_boot", -1) == boot
    }

    /** Start of a kiosked session: clear any staff-exit stamp. */
    fun beginSession(context: Context) {
        val prefs = context.getSharedPreferences(TABLET_PREFERENCES, Context.MODE_PRIVATE)
        // Removing the stamp makes staffExitedThisBoot false again for this boot, so HOME and
        // EnrollmentHomeJob route back to the kiosk.
        if (prefs.contains("staff_exit_boot")) {
            prefs.edit().remove("staff_exit_boot").apply()
        }
    }

    /** Exit the kiosk for maintenance but keep Device Owner policy installed.
     *  Stamps the current boot as a staff exit. */
    fun leave(activity: Activity) {
        // Without ownership, no stamp is written and no policy is changed.
        if (!isOwner(activity)) return
        val dpm = policy(activity)
        // If boot_count cannot be read, the stored stamp is -1, which staffExitedThisBoot never
        // treats as a match.
        val boot = Settings.Global.getInt(activity.contentResolver, "boot_count", -1)
        activity.getSharedPreferences(TABLET_PREFERENCES, Context.MODE_PRIVATE)
            .edit().putInt("staff_exit_boot", boot).apply()
        dpm.setLockTaskPackages(admin(activity), emptyArray())  // drop pinning
        // Re-show the status bar and re-enable the keyguard; the remaining
        // policy is reversed only by release().
        dpm.setStatusBarDisabled(admin(activity), false)
        dpm.setKeyguardDisabled(admin(activity), false)
    }

    /** Reverse everything this class added -- restrictions, HOME preference,
     *  status bar, keyguard, update window, lock-task packages -- then give
     *  up ownership. */
    fun release(activity: Activity) {
        if (!isOwner(activity)) return
        val dpm = policy(activity)
        val admin = admin(activity)
        for (r in RESTRICTIONS) dpm.clearUserRestriction(admin, r)  // release() reverses EVERY apply() addition
        // Removes the HOME mapping made by preferManagedHome.
        dpm.clearPackagePersistentPreferredActivities(admin, activity.packageName)
        dpm.setStatusBarDisabled(admin, false)
        dpm.setKeyguardDisabled(admin, false)
        dpm.setSystemUpdatePolicy(admin, null)  // clear the update window
        dpm.setLockTaskPackages(admin, emptyArray())
        dpm.clearDeviceOwnerApp(activity.packageName)  // last: DO rights end here
    }

    /**
     * AdminReceiver is the admin component passed to every DevicePolicyManager call here.
     */
    private fun admin(context: Context) = ComponentName(context, AdminReceiver::class.java)
    private fun policy(context: Context): DevicePolicyManager =
        context.getSystemService(DevicePolicyManager::class.java)
}
