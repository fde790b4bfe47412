package flipboard.gui

import android.view.View

/**
 * A card that can float over a feed list (FloaterManager): the view to float, how far it may
 * collapse while the list scrolls under it, and who to tell when the user dismisses it.
 */
interface ImageStyleBase<V : View?> {
    val view: V

    /** How far, in pixels, the floater may tuck up before it stays pinned. */
    val collapseDistance: Int

    var onFloaterDismissListener: OnFloaterDismissListener?

    /** How far the floater has collapsed, from 0 (open) to 1 (tucked). */
    fun onCollapseProgress(progress: Float)
}
