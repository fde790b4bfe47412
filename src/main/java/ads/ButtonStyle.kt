package ads

import android.graphics.Color
import app.util2.ColorUtils
import flipboard.gui.FLChameleonImageView

/**
 * Tints an icon button for the background behind it: white over a dark one ([inverted]), grey
 * otherwise; [darker] takes the darker shade of either. Pressed, the tint fades by a third.
 */
fun FLChameleonImageView.setStyle(inverted: Boolean, darker: Boolean) {
    val color = if (inverted) {
        if (darker) Color.LTGRAY else Color.WHITE
    } else {
        if (darker) Color.DKGRAY else Color.GRAY
    }
    setColors(color, ColorUtils.scaleAlpha(color, 0.67f))
}

/** The layout direction (View.LAYOUT_DIRECTION_LTR or _RTL) of text in this language. */
fun String?.getLayoutDirection(): Int = PerfTracer.layoutDirectionFor(this)
