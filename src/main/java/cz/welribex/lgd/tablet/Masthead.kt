/*
 * Derives its padding from the offered width and the screen height on every measure, then draws a
 * one-dp rule across the padded span along the bottom edge.
 */
package cz.welribex.lgd.tablet

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.LinearLayout

/** A header row that sizes its own padding from the screen and draws a rule along its bottom edge. */
class Masthead(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val density = resources.displayMetrics.density
    private val rule = Paint().apply { color = context.getColor(R.color.lgd_line) }

    init {
        // ViewGroups skip onDraw by default; without this the rule would never be drawn.
        setWillNotDraw(false)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Side padding is 5% of the width, bottom padding 2% of the screen height, both clamped;
        // the top gets 8dp more than the bottom.
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // At density 2, a 1000 px width gives 50 px sides (clamped to 32..144), and a 1600 px
        // screen gives 32 px under the line and 48 px on top.
        val side = (width * 0.05f).coerceIn(16 * density, 72 * density).toInt()
        val underLine = (resources.displayMetrics.heightPixels * 0.02f).coerceIn(9.6f * density, 24 * density).toInt()
        val top = underLine + (8 * density).toInt()
        // Padding is set only when it changed, so each measure does not request yet another
        // layout.
        if (paddingStart != side || paddingEnd != side || paddingTop != top || paddingBottom != underLine) {
            setPaddingRelative(side, top, side, underLine)
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The rule ends where the padding ends, not where the measured width ends.
        canvas.drawRect(
            paddingStart.toFloat(),
            height - density,
            (width - paddingEnd).toFloat(),
            height.toFloat(),
            rule,
        )
    }
}
