package flipboard.ads

import android.content.Context

/** The screen an ad is shown on, as video ad measurement reports it. */
object AdViewport {
    /** Pixels per density-independent pixel of the screen [context] shows on. */
    @JvmStatic
    fun getScreenScale(context: Context): Float = context.resources.displayMetrics.density
}
