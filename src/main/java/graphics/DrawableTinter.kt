package graphics

import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import messages.AppLogger

/** Tints drawables in place (a spinner, an icon) with one color. */
object DrawableTinter {
    /** A null drawable is left alone. */
    @JvmStatic
    fun tint(drawable: Drawable?, @ColorInt color: Int) {
        if (drawable != null) AppLogger.tint(drawable, color)
    }
}
