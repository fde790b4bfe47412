/*
 * Card model for one section entry. It copies the cover image, title, section id, avatar, link,
 * link URL and badge count from the wrapped feed item once, at construction. It also keeps a
 * mutable selected flag that starts out false.
 */
package app.feed

import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem
import items.FeedItemWrapper
import ads.formatTopicHeader

internal class SectionItemModel
internal constructor(item: FeedItemWrapper<FeedItem>, isInGroup: Boolean) : CardItem<FeedItemWrapper<FeedItem>>(CardType.Type.ItemViewType.ITEM_SECTION, item, isInGroup) {
    val coverImage: ValidImage? = item.getCoverImage()
    // A null title becomes an empty string. Items of type "topic" also go through
    // formatTopicHeader.
    val title: CharSequence = if (item.type == "topic") {
        item.title.orEmpty().formatTopicHeader()
    } else {
        item.title.orEmpty()
    }
    val sectionId: String = item.getSectionId()
    val avatar: ValidImage? = item.getAvatar()
    private val link: ValidSectionLink = item.getLink()
    private val linkUrl: String? = link.url
    private val badgeCount: Int? = item.getBadgeCount()
    private var selected: Boolean = false

    override fun setSelected(selected: Boolean) {
        this.selected = selected
    }

    override fun isSelected(): Boolean {
        return selected
    }
}
