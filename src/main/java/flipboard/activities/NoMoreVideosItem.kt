/*
 * A video-list row with no data, typed NO_MORE_VIDEOS.
 */
package flipboard.activities

class NoMoreVideosItem : ViewItem(VideoRowType.NO_MORE_VIDEOS)
