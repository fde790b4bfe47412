package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/** The place of an item the user hid (flagged): the view of [layoutId], which says so, in [parent]. */
class FlaggedItemHolder(context: Context, parent: ViewGroup, layoutId: Int) {
    val view: View = LayoutInflater.from(context).inflate(layoutId, parent, false)
}
