package ads

import android.content.Context
import android.content.Intent
import android.view.View
import app.util2.DisplayUtils
import flipboard.activities.FlipboardActivity
import flipboard.eap.activities.VideoAdActivity
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.FeedItem
import flipboard.service.AdRuntime
import flipboard.service.Section

/** Opens the players of a video ad shown in a feed. */
object AdPlaybackHelper {
    private const val REQUEST_VIDEO_AD = 4731

    /**
     * Plays [videoUrl] of the ad [feedItem] full screen from [seekPosition]; when the player closes,
     * [onResult] gets the playback state it leaves: the position to resume at ("vast_seek_to"). The
     * player fires no quartiles, so it hands back no "video_fired_imp". Outside a FlipboardActivity
     * no result comes back.
     */
    @Suppress("UNUSED_PARAMETER")
    fun startVideoAd(context: Context, view: View, feedItem: FeedItem?, videoUrl: String?, metricValues: AdMetricValues?, vertical: Boolean,
                     seekPosition: Int, firedImpressions: BooleanArray, section: Section?, onResult: (Intent?) -> Unit) {
        videoUrl ?: return
        val intent = Intent(context, VideoAdActivity::class.java).putExtra("url", videoUrl).putExtra("vast_seek_to", seekPosition)
        (DisplayUtils.unwrapContext(context) as? FlipboardActivity)?.startActivityWithCallback(intent, REQUEST_VIDEO_AD) { _, _, data -> onResult(data) }
                ?: context.startActivity(intent)
    }

    /** Opens the page of the video ad's [videoInfo] (its URL). */
    fun openVideoInfo(context: Context, videoInfo: Ad.VideoInfo, section: Section?) {
        videoInfo.url?.let { AdRuntime.openUrl(context, section, null, it) }
    }
}
