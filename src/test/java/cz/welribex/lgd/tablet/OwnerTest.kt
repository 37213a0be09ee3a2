package cz.welribex.lgd.tablet

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.os.PersistableBundle
import android.os.UserManager
import android.provider.Settings
import android.widget.Button
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/** Device-owner provisioning, enrollment, HOME routing and the staff's ways out. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostPolicyManager::class])
class OwnerTest {
    private val pin = "8642"
    private val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
    private val dpm get() = Host.app.getSystemService(DevicePolicyManager::class.java)
    private val admin get() = ComponentName(Host.app, AdminReceiver::class.java)
    private val jobs get() = Host.app.getSystemService(JobScheduler::class.java)

    private fun setupComplete(done: Boolean) = Settings.Secure.putInt(Host.app.contentResolver, Kiosk.USER_SETUP_COMPLETE, if (done) 1 else 0)

    private fun provision(intent: Intent) = Robolectric.buildActivity(ProvisioningActivity::class.java, intent).create().get()

    private fun compliance(code: String) = provision(Intent(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE)
        .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, PersistableBundle().apply {
            putString("server", "https://127.0.0.1:9"); putString("workplace", "bar"); putString("code", code)
        }))

    private fun otherLauncher() = shadowOf(Host.app.packageManager).addResolveInfoForIntent(home, ResolveInfo().apply {
        activityInfo = ActivityInfo().apply { packageName = "com.example.launcher"; name = "com.example.launcher.Home"; exported = true }
    })

    private fun nextStarted() = shadowOf(Host.app).nextStartedActivity

    @Test
    fun provisioningAsksForTheFullyManagedModeOnlyWhenOffered() {
        val modes = DevicePolicyManager.EXTRA_PROVISIONING_ALLOWED_PROVISIONING_MODES
        val offered = provision(Intent(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE).putIntegerArrayListExtra(modes,
            arrayListOf(DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE, DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE)))
        assertEquals(Activity.RESULT_OK, shadowOf(offered).resultCode)
        assertEquals(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE,
            shadowOf(offered).resultIntent.getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1))
        assertTrue(offered.isFinishing)
        val profileOnly = provision(Intent(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE)
            .putIntegerArrayListExtra(modes, arrayListOf(DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE)))
        assertEquals(Activity.RESULT_CANCELED, shadowOf(profileOnly).resultCode)
    }

    @Test
    fun policyComplianceAsOwnerTakesTheTicketOnceAndSchedulesTheEnrollmentJob() {
        Host.makeOwner()
        setupComplete(false)
        assertEquals(Activity.RESULT_OK, shadowOf(compliance("ab12")).resultCode)
        assertEquals(StationTicket.fromParts("https://127.0.0.1:9", "bar", "AB12"), StationSetup(Host.prefs).pending())
        assertNotNull(jobs.getPendingJob(17))
        compliance("cd34")
        assertEquals("AB12", StationSetup(Host.prefs).pending()!!.code)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(run { shadowOf(dpm).setDeviceOwner(null); compliance("ef56") }).resultCode)
    }

    @Test
    fun theEnrollmentJobMakesTheKioskHomeOnceSetupCompletes() {
        Host.makeOwner()
        setupComplete(false)
        EnrollmentHomeJob.afterEnrollment(Host.app)
        val job = jobs.getPendingJob(17)!!
        assertEquals(Settings.Secure.getUriFor(Kiosk.USER_SETUP_COMPLETE), job.triggerContentUris!!.single().uri)
        assertNull(nextStarted())
        setupComplete(true)
        val service = Robolectric.buildService(EnrollmentHomeJob::class.java).create().get()
        assertFalse(service.onStartJob(JobParameters(null, null, 17, PersistableBundle(), Bundle(), null, 0,
            false, false, false, arrayOf(job.triggerContentUris!!.single().uri), null, null)))
        Host.idle()
        assertEquals(MainActivity::class.java.name, nextStarted().component!!.className)
        assertNull(jobs.getPendingJob(17))
        val filters = mutableListOf<IntentFilter>()
        val names = mutableListOf<ComponentName>()
        shadowOf(Host.app.packageManager).getPersistentPreferredActivities(filters, names, Host.app.packageName)
        assertEquals(listOf(ComponentName(Host.app, KioskHomeActivity::class.java)), names)
        assertTrue(filters.single().hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun homeOpensTheKioskForTheOwnerAndOtherwiseAnotherLauncherOrSettings() {
        val unmanaged = Robolectric.buildActivity(KioskHomeActivity::class.java).create().get()
        assertEquals(Settings.ACTION_SETTINGS, nextStarted().action)
        assertTrue(unmanaged.isFinishing)
        otherLauncher()
        Robolectric.buildActivity(KioskHomeActivity::class.java).create()
        assertEquals("com.example.launcher.Home", nextStarted().component!!.className)
        Host.makeOwner()
        Robolectric.buildActivity(KioskHomeActivity::class.java).create()
        assertEquals(MainActivity::class.java.name, nextStarted().component!!.className)
    }

    /** Unlocks a new owner tablet and opens the service menu from the setup screen's logo. */
    private fun serviceMenu(): MainActivity {
        Host.makeOwner()
        Settings.Global.putInt(Host.app.contentResolver, "boot_count", 3)
        PinStore(Host.prefs).create(pin)
        val activity = Host.launch().get()
        Host.submitPin(activity, pin)
        val connect = activity.findViewById<Button>(R.id.setup_connect)
        Host.waitFor { connect.isEnabled }
        activity.findViewById<android.view.View>(R.id.setup_logo).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        Host.find(dialog.window!!.decorView, android.widget.EditText::class.java)!!.setText(pin)
        val ok = dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE)
        ok.performClick()
        Host.waitFor { ok.isEnabled }
        return activity
    }

    private fun pick(activity: MainActivity, item: Int) {
        val menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        menu.clickOnItem(menu.items.indexOfFirst { it == activity.getString(item) }); Host.idle()
    }

    @Test
    fun staffExitLeavesLockTaskStampsTheBootAndOpensTheLauncher() {
        otherLauncher()
        val activity = serviceMenu()
        assertTrue(HostPolicyManager.statusBarDisabled && HostPolicyManager.keyguardDisabled)
        pick(activity, R.string.service_exit)
        assertArrayEquals(emptyArray<String>(), dpm.getLockTaskPackages(admin))
        assertFalse(HostPolicyManager.statusBarDisabled || HostPolicyManager.keyguardDisabled)
        assertTrue(Kiosk.staffExitedThisBoot(activity))
        assertEquals("com.example.launcher.Home", nextStarted().component!!.className)
        assertTrue(activity.isFinishing)
        Robolectric.buildActivity(KioskHomeActivity::class.java).create()
        assertEquals("com.example.launcher.Home", nextStarted().component!!.className)
    }

    @Test
    fun androidSettingsLeavesTheKioskForSettings() {
        otherLauncher()
        val activity = serviceMenu()
        pick(activity, R.string.service_settings)
        assertTrue(Kiosk.staffExitedThisBoot(activity))
        assertEquals(Settings.ACTION_SETTINGS, nextStarted().action)
    }

    @Test
    fun releaseConfirmsReversesThePolicyAndGivesUpOwnership() {
        val activity = serviceMenu()
        val users = Host.app.getSystemService(UserManager::class.java)
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_ADD_USER))
        pick(activity, R.string.service_release)
        assertTrue(dpm.isDeviceOwnerApp(activity.packageName))
        assertEquals(activity.getString(R.string.service_release_confirm), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick(); Host.idle()
        assertFalse(dpm.isDeviceOwnerApp(activity.packageName))
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_ADD_USER))
        assertNull(dpm.systemUpdatePolicy)
        val names = mutableListOf<ComponentName>()
        shadowOf(Host.app.packageManager).getPersistentPreferredActivities(mutableListOf(), names, activity.packageName)
        assertTrue(names.isEmpty())
        assertTrue(activity.isFinishing)
    }
}
