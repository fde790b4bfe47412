/*
 * Shows a progress spinner centered in a frame layout. The spinner is sized from a toolbar
 * dimension and tinted with a color resource.
 */
package ads

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import app.util2.ColorUtils
import flipboard.core.R
import flipboard.gui.FLBusyView

class BusyIndicatorView @JvmOverloads constructor(context: Context) : FrameLayout(context) {

    init {
        val busyIndicator = FLBusyView(context)
        // One dimension is used for both width and height, so the spinner is always square.
        val diameteter = busyIndicator.resources.getDimensionPixelSize(R.dimen.fltoolbar_busyview_size)
        busyIndicator.layoutParams = FrameLayout.LayoutParams(diameteter, diameteter, Gravity.CENTER)
        val colorFilter = ColorUtils.colorFilterForResource(busyIndicator.context, R.color.brand_red)
        // Only the indeterminate drawable is tinted, because that is the one the spinner draws.
        busyIndicator.indeterminateDrawable.colorFilter = colorFilter
        addView(busyIndicator)
    }
}
