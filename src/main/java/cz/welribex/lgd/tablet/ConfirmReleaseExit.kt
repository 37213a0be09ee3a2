package cz.welribex.lgd.tablet

/**
 * Confirmation action that releases the device and exits to Android with the launcher shown.
 */
internal class ConfirmReleaseExit(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke(): Unit = activity.exitToAndroid(release = true)
}
