/*
 * A video-list row wrapping one feed item container.
 */
package flipboard.activities

import flipboard.model.FeedItem
import items.ItemContainer

class VideoItem(val videoItem: ItemContainer<FeedItem>) : ViewItem(VideoRowType.VIDEO_ITEM)
