package flipboard.common

import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter

/** Colour filters for drawables. */
object ColorFilters {
    /** A filter that paints a drawable's shape in [color]. */
    @JvmStatic
    fun create(color: Int): ColorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
}
