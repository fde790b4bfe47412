package items

import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink

/**
 * A section's cover item (the head of a magazine, package or profile feed): its pictures, the lines
 * under its title and the section it stands for.
 */
class CoverFeedItem<T>(
    core: ValidCore<T>,
    val image: ValidImage?,
    val secondaryImage: ValidImage?,
    /** Who the cover picture is credited to. */
    val attribution: String?,
    val subtitle: String?,
    val sectionLink: ValidSectionLink?,
) : ValidItem<T>(TYPE_COVER, core) {
    companion object {
        const val TYPE_COVER = "sectionCover"
    }
}
