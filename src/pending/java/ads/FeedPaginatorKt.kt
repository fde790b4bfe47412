package ads

import flipboard.gui.section.Group
import flipboard.model.FeedItem
import flipboard.util.ItemFilter

/**
 * Sequences are lazy, so each item runs through every step before the next one is pulled. An item
 * is therefore checked only against items that came before it.
 */
fun Sequence<FeedItem>.paginateFeed(precedingGroups: List<Group>): Sequence<FeedItem> {
    val precedingItems = mutableListOf<FeedItem>()
    var feedItemWithBrandSafetyKeys: FeedItem? = null
    val regularGroup = precedingGroups.lastOrNull { it.pageType == Group.PageType.REGULAR }

    return this
        .filter { ItemFilter.isInGroup(it, regularGroup) }
        .filter {
            // If `it` is a GroupItem and all of the linked item are group items, then `it` is allowed to be included
            // in this pagination logic, otherwise it is getting filtered.
            if (it.isGroup) {
                it.items?.all { ItemFilter.isGroupItem(it, regularGroup) } ?: false
            } else {
                ItemFilter.isGroupItem(it, regularGroup)
            }
        }
        .onEach {
            // Keyed items never enter precedingItems, so they are never checked against each
            // other.
            if (it.adHolder?.brandSafetyKeys != null) {
                // Only the last ad with brand safety keys is kept.
                feedItemWithBrandSafetyKeys = it
            } else {
                precedingItems += it
            }
        }
        .filter {
            val adInTitle = it.adHolder
            val brandSafetyKeys = adInTitle?.brandSafetyKeys

            if (adInTitle != null && brandSafetyKeys != null) {
                // A keyed item passes only if every earlier item without keys is brand safe for
                // its ad. With no earlier items, all() is true.
                precedingItems.all { ItemFilter.isBrandSafe(it, adInTitle.ad, brandSafetyKeys) }
            } else {
                // Item that's being considered for pagination, is it brand safe to an ad with title?
                val adInTitle2 = feedItemWithBrandSafetyKeys?.adHolder?.brandSafetyKeys
                val ad = feedItemWithBrandSafetyKeys?.flintAd

                // An item is dropped only when a keyed item came earlier and this item is not
                // brand safe for that item's ad.
                !(ad != null && adInTitle2 != null && !ItemFilter.isBrandSafe(it, ad, adInTitle2))
            }
        }
}
