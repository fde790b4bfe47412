package flipboard.gui

import android.view.ViewGroup

/**
 * Places the floating views of a feed (persistent video ads, native ads shown floating) in
 * [container], one per ad position, and tells [setOnDismissed]'s callback when the user dismisses
 * one.
 */
class FloatingViewCoordinator(private val container: ViewGroup) {
    private val views = LinkedHashMap<Int, FloatingView>()
    private var onDismissed: (() -> Unit)? = null

    /** Shows [floatingView] for the ad at [position], in place of any view shown there before. */
    fun add(floatingView: FloatingView, position: Int) {
        remove(position)
        views[position] = floatingView
        (floatingView.view.parent as? ViewGroup)?.removeView(floatingView.view)
        container.addView(floatingView.view)
    }

    /** Takes away the view of the ad at [position], if there is one. */
    fun remove(position: Int) {
        views.remove(position)?.let { container.removeView(it.view) }
    }

    fun get(position: Int): FloatingView? = views[position]

    fun setOnDismissed(onDismissed: () -> Unit) {
        this.onDismissed = onDismissed
    }

    /** The user closed the view of the ad at [position]: it goes away and the callback is told. */
    fun dismiss(position: Int) {
        if (views.containsKey(position)) {
            remove(position)
            onDismissed?.invoke()
        }
    }
}
