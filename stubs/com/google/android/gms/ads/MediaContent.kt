package com.google.android.gms.ads

/**
 * Stand-in for the Google Mobile Ads SDK's media of a native ad (play-services-ads is not on Maven
 * Central): its aspect ratio and, for a video, the controller of its playback.
 */
class MediaContent(val aspectRatio: Float = 0f, private val hasVideo: Boolean = false) {
    val videoController = VideoController()

    fun hasVideoContent(): Boolean = hasVideo
}
