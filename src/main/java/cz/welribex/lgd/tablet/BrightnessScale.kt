/*
 * Clamps input in both directions before the half-up division, so no input throws and the UI never
 * shows under 15.
 */
package cz.welribex.lgd.tablet

/**
 * Converts between the hardware brightness scale (0..255) and the percent the UI shows.
 *
 * The UI speaks percent, 15..100; [level] converts back. Both directions round half-up.
 */
object BrightnessScale {
    const val MIN_PERCENT = 15

    /** Hardware brightness (0..255) as the user sees it — 127/255 reads as 50. */
    fun percent(level: Int): Int =
        ((level.coerceIn(0, 255) * 100 + 127) / 255).coerceIn(MIN_PERCENT, 100)

    /** Percent back to the hardware scale. 15% is level 38. */
    fun level(percent: Int): Int =
        (percent.coerceIn(MIN_PERCENT, 100) * 255 + 50) / 100
}
