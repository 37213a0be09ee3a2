/*
 * Draws a ring with a half arc in a second color and rotates the whole view while it is visible.
 * When charging it uses an endless ObjectAnimator; otherwise it posts 45° steps. restart is the
 * single entry point: it stops everything, then picks a mode from visibility, the animator setting
 * and the battery state.
 */
package cz.welribex.lgd.tablet

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.BatteryManager
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

/**
 * A waiting indicator: a ring with a half arc that turns while visible.
 *
 * While the device is charging the ring spins smoothly; otherwise it turns in 45° steps.
 * The charging state is re-checked periodically and the mode switched when it changes.
 */
class WaitingRing(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var spin: ObjectAnimator? = null
    private var shown = false
    private val felt = context.getColor(R.color.lgd_felt)
    private val line = context.getColor(R.color.lgd_line)
    private val ring = RectF()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    /**
     * Counts steps across restarts; every 50th step, about every 10 s at 200 ms a step, re-checks
     * charging.
     */
    private var steps = 0

    /** Turns the ring one 45° step per [STEP_MS]; every [POWER_CHECK_STEPS] steps it switches
     * to the smooth spin if the device is now charging. */
    private val step = object : Runnable {
        override fun run() {
            steps++
            if (steps % POWER_CHECK_STEPS == 0 && charging()) return restart()
            rotation = (rotation + 45f) % 360f
            postDelayed(this, STEP_MS)
        }
    }

    /** While spinning, switches back to stepping once the device stops charging. */
    private val check = object : Runnable {
        override fun run() {
            if (charging()) postDelayed(this, POWER_CHECK_MS) else restart()
        }
    }

    override fun onDraw(canvas: Canvas) {
        // The stroke is 3/24.5 of the width, about 6 px on a 49 px view, and the oval is inset
        // half a stroke so it is not clipped.
        val stroke = width * 3f / 24.5f
        paint.strokeWidth = stroke
        ring.set(stroke / 2, stroke / 2, width - stroke / 2, height - stroke / 2)
        paint.color = line
        canvas.drawOval(ring, paint)
        paint.color = felt
        // The arc runs 180° clockwise from -135°, the upper left, to the lower right.
        canvas.drawArc(ring, -135f, 180f, false, paint)
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        shown = isVisible
        restart()
    }

    override fun onDetachedFromWindow() {
        // Stopping on detach drops the pending posts and the animator.
        stop()
        super.onDetachedFromWindow()
    }

    private fun restart() {
        stop()
        // When hidden, or with animator durations scaled to zero, the ring stays still at its
        // current rotation.
        if (!shown || !ValueAnimator.areAnimatorsEnabled()) return
        if (!charging()) {
            postDelayed(step, STEP_MS)
            return
        }
        // Spinning from the current rotation avoids a jump when switching from stepping; one turn
        // takes 1600 ms.
        spin = ObjectAnimator.ofFloat(this, ROTATION, rotation, rotation + 360f).apply {
            duration = TURN_MS
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            start()
        }
        postDelayed(check, POWER_CHECK_MS)
    }

    private fun stop() {
        spin?.cancel()
        spin = null
        removeCallbacks(step)
        removeCallbacks(check)
    }

    private fun charging() =
        context.getSystemService(BatteryManager::class.java).isCharging

    private companion object {
        const val TURN_MS = 1600L
        const val POWER_CHECK_MS = 10_000L
        const val STEP_MS = 200L
        const val POWER_CHECK_STEPS = 50
    }
}
