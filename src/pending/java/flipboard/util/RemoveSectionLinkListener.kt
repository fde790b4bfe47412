/*
 * On the dialog's positive click, mutes the author of the given section link for the current user;
 * no other dialog event is overridden here.
 */
package flipboard.util

import androidx.fragment.app.m_2
import dialogs.DialogEventHandler
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager

class RemoveSectionLinkListener(
    private val link: FeedSectionLink
) : DialogEventHandler() {
    override fun onPositiveClick(dialog: m_2) {
        FlipboardManager.instance.currentUser.muteLinkAuthor(link)
    }
}
