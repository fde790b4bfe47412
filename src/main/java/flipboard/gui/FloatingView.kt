package flipboard.gui

import android.view.View

/**
 * A view that floats over a feed at an ad position (a persistent video ad, or a native ad shown
 * as one), placed by [FloatingViewCoordinator].
 */
interface FloatingView {
    val view: View
}
