/*
 * Wraps a video feed item container as a view item with the CURRENT_VIDEO_INFO row type.
 */
package flipboard.activities

import flipboard.model.FeedItem
import items.ItemContainer

internal class VideoItemTarget(val videoItem: ItemContainer<FeedItem>) : flipboard.activities.ViewItem(VideoRowType.CURRENT_VIDEO_INFO)
