/*
 * Gives the current origin, or the default server when none is set.
 */
package cz.welribex.lgd.tablet

internal class StartupOriginDefault(
    private val activity: MainActivity,
) : () -> String {
    override fun invoke(): String = activity.origin ?: "https://frontdesk.example"
}
