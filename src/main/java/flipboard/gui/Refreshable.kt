package flipboard.gui

import android.view.View

/**
 * A page of a home screen that reloads its content when asked and shows it in [getView].
 */
interface Refreshable {
    fun refresh(s: String?, s2: String?)

    fun reset()

    fun getView(): View
}
