package items

import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink

/**
 * An item that links to a section (a topic, profile or magazine tile): the link and the pictures
 * its tile shows.
 */
open class FeedItemWrapper<T>(
    core: ValidCore<T>,
    private val link: ValidSectionLink,
    /** The section's tile picture. */
    private val coverImage: ValidImage?,
    /** The section's own picture: the profile's avatar, the magazine's cover. */
    private val avatar: ValidImage?,
    /** The item's own picture. */
    val thumbnail: ValidImage?,
    private val badgeCount: Int? = null,
) : ValidItem<T>(TYPE_SECTION, core) {
    val itemId: String get() = id
    /** The kind of section: "topic", "profile", "magazine", ... */
    val type: String? get() = link.feedType ?: link.type
    val validImage: ValidImage? get() = coverImage ?: avatar
    /** The section's own picture ([getAvatar]) and who made it (a magazine's or storyboard's author). */
    val image: ValidImage? get() = avatar
    val author: String? get() = link.authorDisplayName

    fun getCoverImage(): ValidImage? = coverImage
    fun getAvatar(): ValidImage? = avatar
    fun getLink(): ValidSectionLink = link
    fun getSectionId(): String = link.remoteid
    fun getBadgeCount(): Int? = badgeCount

    companion object {
        const val TYPE_SECTION = "section"
    }
}
