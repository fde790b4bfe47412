package com.google.android.gms.ads.nativead

import com.google.android.gms.ads.MediaContent

/**
 * Stand-in for the Google Mobile Ads SDK's custom-format native ad (play-services-ads is not on
 * Maven Central). No ad is loaded through it here; it records the clicks and impression reported
 * on it, and whether it was destroyed.
 */
open class NativeCustomFormatAd(val customFormatId: String? = null, val mediaContent: MediaContent? = null) {
    val clickedAssets = ArrayList<String>()
    var impressionRecorded = false
        private set
    var isDestroyed = false
        private set

    fun performClick(assetName: String) {
        clickedAssets.add(assetName)
    }

    fun recordImpression() {
        impressionRecorded = true
    }

    fun destroy() {
        isDestroyed = true
    }
}
