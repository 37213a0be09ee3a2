/*
 * Caps the width of a vertical LinearLayout by rewriting the width spec before the normal measure
 * pass.
 */
package cz.welribex.lgd.tablet

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/** A vertical layout whose width never grows past its `maxWidth` attribute. */
class Column(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val maxWidth: Int

    init {
        orientation = VERTICAL
        val styled = context.obtainStyledAttributes(attrs, R.styleable.Column)
        // Without the attribute the cap is Int.MAX_VALUE, which no offered size exceeds.
        maxWidth = styled.getDimensionPixelSize(R.styleable.Column_maxWidth, Int.MAX_VALUE)
        styled.recycle()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = MeasureSpec.getSize(widthMeasureSpec)
        // Any offer wider than the cap, whatever its mode, becomes EXACTLY maxWidth; smaller
        // offers pass through untouched.
        val spec = if (size > maxWidth) {
            MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY)
        } else {
            widthMeasureSpec
        }
        super.onMeasure(spec, heightMeasureSpec)
    }
}
