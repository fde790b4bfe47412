package flipboard.gui

import android.view.View

/**
 * A page of the home screen's bottom navigation: told when the user navigates to it (with where
 * from), asked to remember what was seen, and shown through [getView].
 */
interface NavigableView {
    fun onNavigationEvent(navigationInfo: String?, origin: String?)

    fun updateLastSeenTime()

    fun getView(): View
}
