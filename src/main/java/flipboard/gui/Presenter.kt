package flipboard.gui

import android.view.View

/**
 * A page of a home screen: its view, and the user entering it (from which page, how) or leaving it.
 */
interface Presenter {
    fun getView(): View

    fun onPageEnter(previousPage: String?, source: String?)

    fun onPageExit()
}
