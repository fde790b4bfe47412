package items

import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink

/**
 * A playable item (a video) with what its card shows: its image, the section it comes from, its
 * length and when it was posted; [feedItem] is the item it was made from.
 */
class ItemContainer<T>(
    itemType: String,
    core: ValidCore<T>,
    val image: ValidImage?,
    val sectionLink: ValidSectionLink?,
    /** Seconds; null when unknown. */
    val duration: Int?,
    /** Seconds since the epoch; null when unknown. */
    val timestamp: Long?,
    private val sourceURL: String?,
    /** The label of a sponsored video (who sponsors it); null for an editorial one. */
    override val adLabel: String? = null,
) : ValidItem<T>(itemType, core), ItemAdContent {

    fun getSourceURL(): String? = sourceURL
}
