package flipboard.gui.section

import android.content.Intent
import android.net.Uri
import android.view.View
import ads.IntentFactory
import ads.VideoNavigator
import ads.VideoPlayerHelper
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import items.FeedItemWrapper
import items.ValidItem

/**
 * Opens an item tapped in a section: an item that links to a section opens that section; any other
 * item opens its page (the item's source URL, see [IntentFactory.openItem]), a video the app can play its player.
 */
object SectionItemOpener {

    /**
     * [index] is the item's position where it was tapped (null when it has none), [itemView] the
     * view tapped and [navFrom] where the user came from.
     */
    @JvmStatic
    fun open(
        item: ValidItem<FeedItem>,
        section: Section,
        index: Int?,
        activity: FlipboardActivity,
        openInNewTask: Boolean,
        itemView: View?,
        navFrom: String,
    ) {
        if (item is FeedItemWrapper<*>) {
            SectionLinkHandler(item.getSectionId(), item.type, item.title, null, null, parentSection = section)
                .open(activity, navFrom) { if (openInNewTask) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            return
        }
        val video = item.legacyItem
        if (video.videoUrl != null && VideoPlayerHelper.isSupportedVideo(Uri.parse(video.videoUrl), video.videoType)) {
            // A video the app's player can play opens in it, over the videos that follow it in the section.
            VideoNavigator.openVideo(activity, section.sectionId, null, item.id, video, video.videoUrl, navFrom, true, true, "item")
            return
        }
        IntentFactory.openItem(activity, item.legacyItem, navFrom, section)
    }
}

/**
 * Opens [item] of [section] the way a tap on its card does; a [isPreselected] item (the one a link
 * chose) opens without its tap being counted on a card ([sourceView] is the card, if any).
 */
fun openItem(item: ValidItem<FeedItem>, section: Section, activity: FlipboardActivity, isPreselected: Boolean, sourceView: View?, navFrom: String) {
    SocialActionRouter.route(SectionNavArgs(activity, section, if (isPreselected) "preselected" else navFrom), SectionItemArgs.Item(item.legacyItem))
}
