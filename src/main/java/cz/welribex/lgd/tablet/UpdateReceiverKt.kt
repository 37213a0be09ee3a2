package cz.welribex.lgd.tablet

import android.content.Context
import android.content.pm.PackageInfo

/**
 * SharedPreferences file that receives UPDATED_VERSION when the package is replaced.
 */
internal const val TABLET_PREFERENCES = "lgd_tablet"

internal const val UPDATED_VERSION = "updated_version"

/** The installed package: UPDATED_VERSION records its version code, and the labels show its name. */
internal fun installedPackage(context: Context): PackageInfo =
    context.packageManager.getPackageInfo(context.packageName, 0)
