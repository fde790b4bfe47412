/*
 * On the positive button, reports the commentary for the item in the section. Then, right after
 * that call returns, it tells the listener that the comment was flagged.
 */
package flipboard.util

import androidx.fragment.app.DialogFragment
import android.view.View
import dialogs.DialogCallback
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.service.Section

class ShareDialogCallback(
    private val commentary: Commentary,
    private val section: Section,
    private val item: FeedItem,
    private val view: View,
    private val listener: SocialHelper.OnCommentFlaggedListener
) : DialogCallback() {
    override fun onPositive(dialog: DialogFragment) {
        SocialHelper.reportComment(commentary, section, item, view)
        listener.onCommentFlagged()
    }
}
