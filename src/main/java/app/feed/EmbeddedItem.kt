package app.feed

import com.flipboard.data.models.ValidImage
import flipboard.model.FeedItem
import flipboard.model.toValidImage
import items.ValidItem

/** The item a status card embeds ([item]): what the card shows of it. */
class EmbeddedItem(val item: ValidItem<FeedItem>) {
    val title: String? = item.title
    val authorName: String? = item.legacyItem.authorDisplayName ?: item.domainName
    val image: ValidImage? = item.legacyItem.availableImage?.toValidImage()
    val authorImage: ValidImage? = item.legacyItem.authorImage?.toValidImage()
}
