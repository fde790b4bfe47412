package flipboard.gui

import android.view.View

/** A page of the home screen's pages (the profile, ...): its view, told when it is entered and when it is hidden. */
interface PageView {
    val view: View

    fun onEnter(pageId: String?, navFrom: String?)

    fun onHidden()
}
