package flipboard.gui

import android.content.Context
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.MenuItemCompat

/**
 * Wraps a PopupMenu whose items each run their own lambda. Add items before calling show().
 */
class OverflowMenu(context: Context, anchor: View) {
    private val popupMenu: PopupMenu = PopupMenu(context, anchor)

    // Click handler of each added menu item
    private val clickHandlers: MutableMap<MenuItem, () -> Unit> = LinkedHashMap()

    init {
        // Returns true if a click handler was invoked
        popupMenu.setOnMenuItemClickListener { item ->
            val clickHandler = clickHandlers[item]
            clickHandler?.invoke()
            // Returning false leaves a click on an item without a handler unhandled.
            clickHandler != null
        }
    }

    /**
     * Add a menu item by string resource
     */
    fun addItem(titleResId: Int, enabled: Boolean = true, clickHandler: () -> Unit) {
        popupMenu.menu.add(titleResId).setEnabled(enabled).also {
            MenuItemCompat.setContentDescription(it, it.title)
            // The key is the MenuItem object returned by add, the same one the popup passes back
            // on click.
            clickHandlers[it] = clickHandler
        }
    }

    /**
     * Add a menu item with a title string
     */
    fun addTitledItem(title: String, clickHandler: () -> Unit) {
        popupMenu.menu.add(title).also {
            MenuItemCompat.setContentDescription(it, it.title)
            clickHandlers[it] = clickHandler
        }
    }

    /**
     * Request that the overflow show itself in the UI
     */
    fun show() {
        popupMenu.show()
    }
}
