/*
 * Answers both provisioning intents by delegating to Provisioning, sets a result only when it
 * succeeds, and then finishes straight away.
 */
package cz.welribex.lgd.tablet

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Build
import android.os.Bundle

/** Answers the two provisioning intents. See [Provisioning]. */
class ProvisioningActivity : Activity() {
    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        when (intent.action) {
            DevicePolicyManager.ACTION_GET_PROVISIONING_MODE ->
                Provisioning
                    .selectMode(
                        offered = intent.getIntegerArrayListExtra(
                            DevicePolicyManager.EXTRA_PROVISIONING_ALLOWED_PROVISIONING_MODES,
                        ),
                        sdk = Build.VERSION.SDK_INT,
                    )?.let {
                        // When selectMode returns null no result is set, so the caller gets the
                        // default canceled result.
                        setResult(RESULT_OK, Intent().putExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, it))
                    }
            // If the app is not the device owner, the result stays canceled.
            DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE ->
                if (Provisioning.finishEnrollment(this, intent)) setResult(RESULT_OK)
        }
        // Finish runs for every action, including unrecognized ones, so no screen stays up.
        finish()
    }
}
