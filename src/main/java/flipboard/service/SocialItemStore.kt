package flipboard.service

import flipboard.model.FeedItem

/**
 * Items the app was handed outside a section's feed (the magazines of a recommendation carousel),
 * by their social id, so that what is known of them stays at hand while the app runs.
 */
class SocialItemStore {
    private val items = HashMap<String, FeedItem>()

    /** Keeps each item under its social id; an id given again takes the newer item. */
    @Synchronized
    fun putItems(items: Map<String, FeedItem>) {
        this.items.putAll(items)
    }
}
