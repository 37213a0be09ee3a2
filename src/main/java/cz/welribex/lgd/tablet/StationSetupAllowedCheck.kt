/*
 * Adapts the host's stationSetupAllowed into a no-argument Boolean function.
 */
package cz.welribex.lgd.tablet

internal class StationSetupAllowedCheck(
    private val host: TabletAccess,
) : () -> Boolean {
    override fun invoke(): Boolean = host.stationSetupAllowed()
}
