package app.feed

import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem
import flipboard.model.toValidImage
import flipboard.model.toValidSectionLink
import items.ValidItem

/**
 * A post's card in the feed: its title (with the kicker before it), excerpt, pictures and the
 * publisher it comes from; [viewType] gives the card's size.
 */
class GenericItem(
    viewType: CardType.Type.ItemViewType,
    item: ValidItem<FeedItem>,
    isInGroup: Boolean,
    /** Whether the card shows the item's social footer (likes, comments). */
    val hasFooter: Boolean = true,
) : ItemInfo<ValidItem<FeedItem>>(viewType, item, isInGroup, viewType == CardType.Type.ItemViewType.ITEM_POST_FULL_PAGE) {
    private val legacy: FeedItem = item.legacyItem
    val title: CharSequence? = item.title
    val excerpt: String? = legacy.strippedExcerptText
    val kicker: String? = legacy.kicker
    val images: List<ValidImage>? = legacy.availableImage?.toValidImage()?.let { listOf(it) }
    /** The publisher: the author's section when the item names one, else the section it links to. */
    val sectionLink: ValidSectionLink? = legacy.authorSectionLink?.toValidSectionLink() ?: legacy.section?.toValidSectionLink()
    val publisherName: String? = legacy.authorDisplayName ?: item.domainName
    val isBreaking: Boolean = legacy.exclusivityType == "high"
}
