package flipboard.gui.section

import ads.ActionListItemHolder
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.Section
import flipboard.service.SocialService
import toast.showToast

internal object ItemOverflowMenu {
    /**
     * Ignores the selected holder and always reports (false, true).
     */
    private class SelectionFalseTrueCallback(private val callback: (Boolean, Boolean) -> Unit) {
        fun onItemSelected(it: ActionListItemHolder) {
            callback(false, true)
        }
    }

    /**
     * Sends the checked state as the first flag; the second is always false.
     */
    private class FirstFlagCallback(
        private val callback: (Boolean, Boolean) -> Unit
    ) {
        fun onChecked(z: Boolean) {
            callback(z, false)
        }
    }

    /**
     * Sends the checked state as the second flag; the first is always false.
     */
    private class SecondFlagCallback(
        private val callback: (Boolean, Boolean) -> Unit
    ) {
        fun onChecked(z: Boolean) {
            callback(false, z)
        }
    }

    /**
     * Keeps the set in step with a toggle. Adding a link already present or removing one that is
     * absent leaves the set unchanged.
     */
    private class FeedLinkSetToggleCallback(
        private val links: MutableSet<FeedSectionLink>,
        private val link: FeedSectionLink
    ) {
        fun onLinkToggled(z: Boolean) {
            if (z) {
                links.add(link)
            } else {
                links.remove(link)
            }
        }
    }

    private class FeedLinkSetToggleAltCallback(
        private val links: MutableSet<FeedSectionLink>,
        private val link: FeedSectionLink
    ) {
        fun onLinkToggled(z: Boolean) {
            if (z) {
                links.add(link)
            } else {
                links.remove(link)
            }
        }
    }

    private class ReloadSectionsCallback(
        private val activity: FlipboardActivity,
        private val item: FeedItem,
        private val section: Section,
        private val navFrom: String,
        private val topics: List<TopicOption>
    ) {
        fun onConfirmed(it: ActionListItemHolder) {
            showOffTopicReport(activity, item, section, navFrom, topics)
        }
    }

    private class PinToggleListener(
        private val item: FeedItem,
        private val section: Section,
        private val activity: FlipboardActivity
    ) : SocialService.ActionCallback {
        override fun onSuccess() {
            // The flip happens only after the service reports success, so local pin state follows
            // the server. The toast below reads the new value.
            item.pinned = !item.pinned
            if (item.pinned) {
                section.setPinnedItemId(item.id)
            } else {
                section.clearPinnedItem()
            }
            activity.showToast(if (item.pinned) R.string.item_pin_message_success else R.string.item_unpin_message_success)
        }

        /**
         * On failure neither item.pinned nor the section's pinned item is touched.
         */
        override fun onError2() {
            activity.showToast(R.string.something_wrong_error_message)
        }
    }
}
