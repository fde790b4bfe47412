package com.google.android.gms.ads

/**
 * Stand-in for the Google Mobile Ads SDK's video controller (play-services-ads is not on Maven
 * Central). No ad video is ever loaded here (Google ad requests end as "no fill"); it keeps the
 * mute state it is told and reports play and pause to its callbacks.
 */
class VideoController {
    /** Whether the app draws its own play and mute buttons for the video. */
    var isCustomControlsEnabled = false
    var isMuted = true
        private set
    var videoLifecycleCallbacks: VideoLifecycleCallbacks? = null

    fun play() {
        videoLifecycleCallbacks?.onVideoPlay()
    }

    fun pause() {
        videoLifecycleCallbacks?.onVideoPause()
    }

    fun mute(mute: Boolean) {
        isMuted = mute
    }

    abstract class VideoLifecycleCallbacks {
        open fun onVideoStart() {}
        open fun onVideoPlay() {}
        open fun onVideoPause() {}
        open fun onVideoEnd() {}
    }
}
