package flipboard.io

import flipboard.model.FeedSection

/**
 * The favorites as the server last sent them (value, and the opted-out sections) with the version
 * of that list; kept in the user data cache.
 */
class FavoritesWithVersion(val value: List<FeedSection>?, val optOut: List<FeedSection>?, val version: Int)
