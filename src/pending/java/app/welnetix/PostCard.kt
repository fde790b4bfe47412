/*
 * A feed item always typed "post", holding the validated core, author, title, optional images and
 * deep link URL; its author's name and link serve the ItemAdContent calls.
 */
package app.welnetix

import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem
import ja.ItemAdContent
import ja.ItemAuthor
import ja.ValidCore
import ja.ValidItem

class PostCard(
    core: ValidCore<FeedItem>,
    private val author: ItemAuthor,
    val title: String,
    val images: List<ValidImage>?,
    val deepLinkUrl: String
) : ValidItem<FeedItem>("post", core), ItemAdContent {
    override fun getAuthorName(): String = author.name

    override fun getAuthorLink(): ValidSectionLink? = author.link
}
