/*
 * Handles the buttons of a dialog about a feed item. A positive click mutes the item's source
 * domain for the current user and then calls positiveListener. A negative click or a cancel calls
 * negativeListener, always with a null view.
 */
package flipboard.util

import android.view.View
import androidx.fragment.app.m_2
import dialogs.DialogEventHandler
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

class ActionDialogListener(
    private val item: FeedItem,
    private val positiveListener: View.OnClickListener?,
    private val negativeListener: View.OnClickListener?
) : DialogEventHandler() {

    override fun onPositiveClick(dialog: m_2) {
        FlipboardManager.instance.currentUser.muteSourceDomain(item.sourceDomain)
        positiveListener?.onClick(null)
    }

    override fun onNegativeClick(dialog: m_2) {
        negativeListener?.onClick(null)
    }

    override fun onCancel(dialog: m_2) {
        negativeListener?.onClick(null)
    }
}
