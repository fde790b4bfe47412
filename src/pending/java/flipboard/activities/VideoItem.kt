package flipboard.activities

import flipboard.model.FeedItem
import items.ValidVideoItem

/**
 * Feed row wrapping one video item for the VIDEO_ITEM view type.
 */
class VideoItem(val videoItem: ValidVideoItem<FeedItem>) : ViewItem(VideoRowType.VIDEO_ITEM)
