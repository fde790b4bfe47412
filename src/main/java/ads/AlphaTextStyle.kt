/*
 * Span that rescales the text paint's existing alpha, keeping its red, green and blue.
 */
package ads

import android.graphics.Color
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance
import kotlin.math.roundToInt

class AlphaTextStyle(private val alphaPercent: Float) : CharacterStyle(), UpdateAppearance {
    override fun updateDrawState(textPaint: TextPaint) {
        val argbColor = textPaint.color
        // Multiplies the current alpha: 200 at 0.5 gives 100, and 255 at 0.5 rounds 127.5 to 128.
        textPaint.color = Color.argb(
            ((argbColor shr 24 and 0xFF) * alphaPercent).roundToInt(),
            argbColor shr 16 and 0xFF,
            argbColor shr 8 and 0xFF,
            argbColor shr 0 and 0xFF,
        )
    }
}
