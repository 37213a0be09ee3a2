/*
 * Paired if a WebView exists; otherwise the saved flag, which defaults to whether an origin is
 * known.
 */
package cz.welribex.lgd.tablet

internal class StationPairedCheck(
    private val activity: MainActivity,
) : () -> Boolean {
    override fun invoke(): Boolean = activity.web != null || activity.prefs.getBoolean(
        "station_paired",
        activity.origin != null,
    )
}
