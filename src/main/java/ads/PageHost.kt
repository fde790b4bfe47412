package ads

import android.view.View
import android.view.ViewGroup
import paging.PageOffsetListener

/**
 * The views a page-aware view holds inside it: activating it tells each [PageOffsetListener] below the view that
 * their page became the active one, deactivating that it no longer is. A view that shows other item views (a story
 * with its similar stories) passes its page's changes on this way.
 */
class PageHost internal constructor(private val root: View) {
    /** [autoPlay] and [fromUser] tell how the page became active; the views below take the change alike. */
    @Suppress("UNUSED_PARAMETER")
    fun activate(autoPlay: Boolean, fromUser: Boolean) {
        notifyChildren(root, true)
    }

    fun deactivate() {
        notifyChildren(root, false)
    }

    private fun notifyChildren(view: View, active: Boolean) {
        if (view !is ViewGroup) return
        for (i in 0 until view.childCount) {
            val child = view.getChildAt(i)
            if (child is PageOffsetListener) child.onPageOffsetChange(active) else notifyChildren(child, active)
        }
    }
}

/** The page host of [view]: the page-aware views inside it. */
fun findPageHost(view: View): PageHost = PageHost(view)
