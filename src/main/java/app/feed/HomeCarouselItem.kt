/*
 * Models the home carousel card. Each input item is wrapped in a ContentModel, and the resulting
 * cards are sorted once by image area, largest first. The selected state is a plain flag that
 * setSelected writes and isSelected reads. The companion decides which item kinds may go into the
 * carousel.
 */
package app.feed

import flipboard.model.FeedItem
import items.PostItem as ArticleItem
import items.AudioItem
import items.FeedItemWrapper
import items.GalleryItem
import items.ImageItem
import items.ItemContainer
import items.StatusContentItem
import items.ValidItem

/**
 * Top card containing a horizontal carousel.
 *
 * @property items items displayed in the carousel
 */
class HomeCarouselItem(override val items: List<ValidItem<FeedItem>>) :
    PackageItem(CardType.Type.ItemViewType.ITEM_HOME_CAROUSEL_COVER, true, false, false),
    FeedCardMarker,
    FeedItemsProvider,
    SelectableCard {

    /** Carousel cards, largest image area first. */
    val cards: List<ContentModel>

    init {
        val tempList = items.map { ContentModel(it) }
        // Sorting happens only here, so cards keeps the order it had at construction while items
        // keeps the caller's order.
        cards = tempList.sortedWith(ImageAreaComparator())
    }

    private var playing: Boolean = false

    override fun setSelected(selected: Boolean) {
        playing = selected
    }

    override fun isSelected(): Boolean =
        playing

    class ImageAreaComparator : Comparator<ContentModel> {
        override fun compare(o1: ContentModel, o2: ContentModel): Int {
            // The operands are swapped, because o2's area is compared against o1's. For areas 100
            // and 400, compareValues(400, 100) is positive, so the 400 card sorts first. A card
            // without an image counts as area 0 and sorts last.
            val image1 = o2.image
            val area1 = image1?.let { it.width * it.height } ?: 0
            val image2 = o1.image
            val area2 = image2?.let { it.width * it.height } ?: 0
            return compareValues(area1, area2)
        }
    }

    companion object {

        /**
         * The carousel only supports displaying certain [FeedItem] types.
         */
        fun isCarouselEligible(item: ValidItem<FeedItem>): Boolean {
            return item is ImageItem ||
                    item is AudioItem<*> ||
                    item is ItemContainer<*> ||
                    item is ArticleItem ||
                    item is GalleryItem ||
                    item is StatusContentItem ||
                    item is FeedItemWrapper
        }
    }
}
