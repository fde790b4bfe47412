package flipboard.activities

import flipboard.model.FeedItem
import ja.ItemContainer

/**
 * This is always tagged CURRENT_VIDEO_INFO and carries the video item container.
 */
internal class VideoItemTarget(val videoItem: ItemContainer<FeedItem>) : flipboard.activities.ViewItem(ViewItemType.CURRENT_VIDEO_INFO)
