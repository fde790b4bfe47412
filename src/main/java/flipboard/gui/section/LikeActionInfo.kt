package flipboard.gui.section

import android.view.View
import flipboard.model.FeedItem

/**
 * What a like action applies to.
 */
sealed class LikeActionInfo {
    /** A like of [item], tapped on [view] (null when no view was tapped). */
    class ItemLikeInfo(val item: FeedItem, val view: View?) : LikeActionInfo()
}
