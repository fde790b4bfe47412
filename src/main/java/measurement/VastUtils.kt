package measurement

import flipboard.model.MediaFile
import flipboard.model.Tracking
import flipboard.model.Vast

/** Reads what a video ad view needs from a VAST document: its tracking events, click URLs, click target and media file. */
object VastUtils {
    private fun linearsOf(vast: Vast?): List<Vast.Linear> = vast?.ad?.creatives.orEmpty().mapNotNull { it.linear }

    /** The tracking events of each linear creative; null without any. */
    fun trackingUrlsOf(vast: Vast?): List<Tracking>? = linearsOf(vast).mapNotNull { it.trackingEvents }.ifEmpty { null }

    /** The click tracking URLs of all linear creatives; null without any. */
    fun clickUrlsOf(vast: Vast?): List<String>? = linearsOf(vast).flatMap { it.clickTracking.orEmpty() }.ifEmpty { null }

    /** Where a click on the video goes: the first click-through URL of its linear creatives. */
    fun vastSourceUrlOf(vast: Vast?): String? = linearsOf(vast).firstNotNullOfOrNull { it.clickThrough }

    /** The file to play: the largest MP4 with a URL, else the largest file with a URL. */
    fun pickBestMediaFile(mediaFiles: List<MediaFile>?): MediaFile? {
        val playable = mediaFiles.orEmpty().filter { it.uri != null }
        return (playable.filter { it.type == "video/mp4" }.ifEmpty { playable }).maxByOrNull { it.width * it.height }
    }
}
