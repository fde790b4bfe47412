package app.feed

import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem
import items.ItemContainer

/**
 * A video's card in the feed: its title, its picture, the publisher it comes from and when it was
 * posted; [viewType] gives the card's size.
 */
class VideoItem(
    viewType: CardType.Type.ItemViewType,
    item: ItemContainer<FeedItem>,
    isInGroup: Boolean,
    /** Whether the card shows the item's social footer (likes, comments). */
    val hasFooter: Boolean = true,
) : ItemInfo<ItemContainer<FeedItem>>(viewType, item, isInGroup) {
    val title: CharSequence? = item.title
    val images: List<ValidImage>? = item.image?.let { listOf(it) }
    val sectionLink: ValidSectionLink? = item.sectionLink
    val publisherName: String? = item.legacyItem.authorDisplayName ?: item.domainName
    val isBreaking: Boolean = item.legacyItem.exclusivityType == "high"
}
