package cz.welribex.lgd.tablet

/**
 * Confirmation action that exits to Android with the launcher shown.
 */
internal class ConfirmReleaseExit(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke(): Unit = activity.exitToAndroid(showLauncher = true)
}
