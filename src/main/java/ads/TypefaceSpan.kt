/*
 * A span that swaps the paint's typeface for both measuring and drawing, faking bold or italic
 * when the old typeface had that style but the new one lacks it.
 */
package ads

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

class TypefaceSpan(private val typeface: Typeface) : MetricAffectingSpan() {

    override fun updateMeasureState(textPaint: TextPaint) {
        applyTypeface(textPaint, typeface)
    }

    override fun updateDrawState(tp: TextPaint) {
        applyTypeface(tp, typeface)
    }

    private fun applyTypeface(paint: TextPaint, typeface: Typeface) {
        val oldStyle = paint.typeface?.style ?: 0
        // E.g. old BOLD_ITALIC (3) with new ITALIC (2): 3 and ~2 = 1, so only fake bold is set.
        val newStyle = oldStyle and typeface.style.inv()
        if (newStyle and Typeface.BOLD != 0) {
            paint.isFakeBoldText = true
        }
        if (newStyle and Typeface.ITALIC != 0) {
            paint.textSkewX = -0.25f
        }

        paint.typeface = typeface
    }
}
