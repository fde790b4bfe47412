package com.google.android.gms.ads.nativead

import com.google.android.gms.ads.MediaContent

/**
 * Stand-in for the Google Mobile Ads SDK's custom-format native ad (play-services-ads is not on
 * Maven Central). No ad is loaded through it here; it records the clicks and impression reported
 * on it, and whether it was destroyed.
 */
open class NativeCustomFormatAd(
    val customFormatId: String? = null,
    val mediaContent: MediaContent? = null,
    private val texts: Map<String, CharSequence> = emptyMap(),
) {
    /** The names of the ad's text assets. */
    val availableAssetNames: List<String>
        get() = texts.keys.toList()

    /** Open Measurement for the ad's display: keeps the view it is given and whether it was started. */
    val displayOpenMeasurement = DisplayOpenMeasurement()

    val clickedAssets = ArrayList<String>()
    var impressionRecorded = false
        private set
    var isDestroyed = false
        private set

    fun performClick(assetName: String) {
        clickedAssets.add(assetName)
    }

    fun getText(assetName: String): CharSequence? = texts[assetName]

    fun recordImpression() {
        impressionRecorded = true
    }

    fun destroy() {
        isDestroyed = true
    }

    class DisplayOpenMeasurement {
        var view: android.view.View? = null
            private set
        var started = false
            private set

        fun setView(view: android.view.View) {
            this.view = view
        }

        /** Starts measuring the view set; false without one. */
        fun start(): Boolean {
            started = view != null
            return started
        }
    }
}
