package ads

import android.content.Intent
import flipboard.activities.FlipboardActivity
import flipboard.activities.VideoPlayerActivity
import flipboard.model.FeedItem

/**
 * Opens a video in the app's player ([VideoPlayerActivity]), which plays it and lists the videos
 * that follow it in the section it was found in (or in [moreVideosSectionId]'s).
 */
object VideoNavigator {

    @JvmStatic
    fun openVideo(
        activity: FlipboardActivity,
        sectionId: String,
        moreVideosSectionId: String?,
        itemId: String,
        item: FeedItem,
        videoUrl: String?,
        navFrom: String,
        playWhenReady: Boolean,
        showMoreVideos: Boolean,
        source: String,
    ) {
        val intent = Intent(activity, VideoPlayerActivity::class.java)
            .putExtra(VideoPlayerActivity.EXTRA_SECTION_ID, sectionId)
            .putExtra(VideoPlayerActivity.EXTRA_MORE_VIDEOS_SECTION_ID, moreVideosSectionId.takeIf { showMoreVideos })
            .putExtra(VideoPlayerActivity.EXTRA_ITEM_ID, itemId)
            .putExtra(VideoPlayerActivity.EXTRA_VIDEO_URL, videoUrl ?: item.videoUrl)
            .putExtra(VideoPlayerActivity.EXTRA_NAV_FROM, navFrom)
            .putExtra(VideoPlayerActivity.EXTRA_PLAY_WHEN_READY, playWhenReady)
        activity.startActivity(intent)
    }
}
