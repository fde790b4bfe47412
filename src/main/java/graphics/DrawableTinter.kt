package graphics

import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import androidx.core.graphics.drawable.DrawableCompat

/** Tints drawables in place (a spinner, an icon) with one color. */
object DrawableTinter {
    /** A null drawable is left alone. */
    @JvmStatic
    fun tint(drawable: Drawable?, @ColorInt color: Int) {
        if (drawable == null) return
        DrawableCompat.setTint(DrawableCompat.wrap(drawable).mutate(), color)
    }
}
