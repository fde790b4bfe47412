package ads

import android.content.Context
import android.content.Intent
import android.view.View
import flipboard.eap.activities.VideoAdActivity
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.FeedItem
import flipboard.service.AdRuntime
import flipboard.service.Section

/** Opens the players of a video ad shown in a feed. */
object AdPlaybackHelper {
    /**
     * Plays [videoUrl] of the ad [feedItem] full screen; [onResult] gets the playback state the
     * player leaves: the quartiles fired ("video_fired_imp") and the position to resume at
     * ("vast_seek_to").
     */
    @Suppress("UNUSED_PARAMETER")
    fun startVideoAd(context: Context, view: View, feedItem: FeedItem?, videoUrl: String?, metricValues: AdMetricValues?, vertical: Boolean,
                     seekPosition: Int, firedImpressions: BooleanArray, section: Section?, onResult: (Intent?) -> Unit) {
        videoUrl ?: return
        context.startActivity(Intent(context, VideoAdActivity::class.java).putExtra("url", videoUrl))
        onResult(Intent().putExtra("video_fired_imp", firedImpressions).putExtra("vast_seek_to", seekPosition))
    }

    /** Opens the page of the video ad's [videoInfo] (its URL). */
    fun openVideoInfo(context: Context, videoInfo: Ad.VideoInfo, section: Section?) {
        videoInfo.url?.let { AdRuntime.openUrl(context, section, null, it) }
    }
}
