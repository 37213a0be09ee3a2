/*
 * Makes the kiosk the HOME activity once enrollment is done, and waits while Setup Wizard is still
 * running. afterEnrollment either switches at once, or stores a pending flag and calls
 * resumePending. resumePending is reached again from the job whenever the setup setting changes.
 * While setup is incomplete it schedules the content-triggered job; otherwise it sets the HOME
 * preference, launches MainActivity, clears the flag and cancels the job.
 */
package cz.welribex.lgd.tablet

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.Settings

/** Finishes the switch to the managed HOME after enrollment. If Setup Wizard
 *  is still running, a job triggered by the `user_setup_complete` setting
 *  completes the switch once that setting changes. */
class EnrollmentHomeJob : JobService() {
    /**
     * Returns false because the work is only posted, not tracked; the posted resumePending either
     * schedules the job again or finishes the switch.
     */
    override fun onStartJob(params: JobParameters) = false.also {
        // Run the check on the main looper.
        Handler(Looper.getMainLooper()).post { resumePending(this) }
    }
    override fun onStopJob(params: JobParameters) = true

    companion object {
        private const val PENDING = "home_after_android_setup"
        private const val JOB = 17

        /** Entry point once enrollment is accepted. */
        fun afterEnrollment(context: Context) {
            if (Kiosk.userSetupComplete(context)) {
                Kiosk.preferManagedHome(context)
            } else {
                // Persist synchronously before asking JobScheduler to retain
                // the work, so the pending flag survives process death.
                context.getSharedPreferences(TABLET_PREFERENCES, Context.MODE_PRIVATE)
                    .edit().putBoolean(PENDING, true).commit()
                resumePending(context)
            }
        }

        fun resumePending(context: Context) {
            val prefs = context.getSharedPreferences(TABLET_PREFERENCES, Context.MODE_PRIVATE)
            // Returns without doing anything when no switch is pending or the app is not Device
            // Owner, and the flag stays as it was.
            if (!prefs.getBoolean(PENDING, false) || !Kiosk.isOwner(context)) return
            val scheduler = context.getSystemService(JobScheduler::class.java)

            if (!Kiosk.userSetupComplete(context)) {
                // Scheduling under the same id JOB replaces any earlier job, so repeated calls
                // keep a single one. It fires 500 ms after the setting changes, or at most 1000 ms
                // after the first change.
                scheduler.schedule(JobInfo.Builder(JOB, ComponentName(context, EnrollmentHomeJob::class.java))
                    .addTriggerContentUri(JobInfo.TriggerContentUri(
                        Settings.Secure.getUriFor(Kiosk.USER_SETUP_COMPLETE),
                        0))
                    .setTriggerContentUpdateDelay(500)
                    .setTriggerContentMaxDelay(1_000)
                    .build())
                // Re-check after scheduling to close the interleaving window.
                if (!Kiosk.userSetupComplete(context)) return
            }

            Kiosk.preferManagedHome(context)
            // Launch the kiosk unless staff exited it during this boot.
            if (!Kiosk.staffExitedThisBoot(context)) {
                context.startActivity(Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            // The flag is cleared only after the switch, so if the process dies before this point
            // the next resumePending still finds it.
            prefs.edit().remove(PENDING).apply()
            scheduler.cancel(JOB)
        }
    }
}
