package util

import android.graphics.drawable.Drawable
import messages.AppLogger

/** The drawable tinted with [color]. */
fun Drawable.withTint(color: Int): Drawable = AppLogger.tintDrawable(this, color)
