/*
 * Shared preference file name and key for the version code recorded after a package update.
 */
package cz.welribex.lgd.tablet

internal const val TABLET_PREFERENCES = "lgd_tablet"

internal const val UPDATED_VERSION = "updated_version"
