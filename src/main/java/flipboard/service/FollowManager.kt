package flipboard.service

import flipboard.model.FeedItem

/**
 * Sections and items that a screen is about to be opened for, so that the screen finds them by id
 * even when they are not among the user's sections or the section's loaded items (a section from
 * a search, an item added from a notification).
 */
object FollowManager {
    private val sections = HashMap<String, Section>()
    private val items = HashMap<String, FeedItem>()

    /** Keeps [section] and [item] for the screen an intent is being built for. */
    @Synchronized
    fun register(section: Section, item: FeedItem) {
        sections[section.sectionId] = section
        item.id?.let { items[it] = item }
    }

    /** Keeps [item], just added to the section [sectionId], for the screen that opens that section. */
    @Synchronized
    fun onItemAdded(sectionId: String, item: FeedItem) {
        item.id?.let { items[it] = item }
    }

    @Synchronized
    fun findSection(sectionId: String?): Section? = sectionId?.let { sections[it] }

    @Synchronized
    fun findItem(itemId: String?): FeedItem? = itemId?.let { items[it] }
}
