package app.feed

import com.flipboard.data.models.ValidImage
import flipboard.model.FeedItem
import flipboard.model.toValidImage
import items.FeedItemWrapper
import items.ValidItem

/** A card of the home carousel's top card ([HomeCarouselItem]): the [item] and the picture it shows. */
class ContentModel(val item: ValidItem<FeedItem>) {
    /** A section link's tile (else its own picture), any other item's picture; null when it has none. */
    val image: ValidImage? = (item as? FeedItemWrapper<FeedItem>)?.validImage ?: item.legacyItem.availableImage?.toValidImage()
}
