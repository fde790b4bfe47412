package app.video

/**
 * Hears the progress of a video ad's playback, as measured (viewability) sessions report it:
 * start, impression, each quartile reached, completion, and the user expanding the video.
 */
interface AdPlaybackListener {
    /** Playback started; [duration] of the video, [pixelScale] the screen's pixels per dp. */
    fun onStart(duration: Float, pixelScale: Float)

    fun onImpression()

    fun onFirstQuartile()

    fun onMidpoint()

    fun onThirdQuartile()

    fun onComplete()

    fun onExpand()
}
