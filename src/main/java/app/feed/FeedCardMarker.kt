package app.feed

/**
 * Marker interface for feed items.
 */
internal interface FeedCardMarker
