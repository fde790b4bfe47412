package flipboard.gui

import android.view.View

/**
 * A page of a tab pager that is a screen of its own (the explore tab's TV page): its view, and its content brought
 * up when its tab is bound (from which page, how, when known).
 */
interface Presenter {
    fun getView(): View

    fun bind(previousPage: String?, source: String?)
}
