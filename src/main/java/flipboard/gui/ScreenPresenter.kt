package flipboard.gui

import android.view.View

/** A screen's content: its view, and the user entering it (from [onEnter]'s source) or leaving it. */
interface ScreenPresenter {
    val view: View

    fun onEnter(source: String)

    fun onExit()
}
