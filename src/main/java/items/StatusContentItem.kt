package items

import com.flipboard.data.models.ValidSectionLink

/**
 * A status update: its [text] and the sections it names ([sectionLinks]); [link] is the first of them.
 */
class StatusContentItem<T>(
    core: ValidCore<T>,
    val text: String?,
    val sectionLinks: List<ValidSectionLink>,
) : ValidItem<T>(TYPE_STATUS, core) {
    /** What the status is known by: its id. */
    val key: String get() = id
    val link: ValidSectionLink? get() = sectionLinks.firstOrNull()

    companion object {
        const val TYPE_STATUS = "status"
    }
}
