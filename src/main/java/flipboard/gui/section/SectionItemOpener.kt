package flipboard.gui.section

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import items.ValidItem

/**
 * Opens [item] of [section] the way a tap on its card does; a [isPreselected] item (the one a link
 * chose) opens without its tap being counted on a card ([sourceView] is the card, if any).
 */
fun openItem(item: ValidItem<FeedItem>, section: Section, activity: FlipboardActivity, isPreselected: Boolean, sourceView: View?, navFrom: String) {
    SocialActionRouter.route(SectionNavArgs(activity, section, if (isPreselected) "preselected" else navFrom), SectionItemArgs.Item(item.legacyItem))
}
