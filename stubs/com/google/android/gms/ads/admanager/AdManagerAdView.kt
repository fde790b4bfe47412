package com.google.android.gms.ads.admanager

import android.content.Context
import android.widget.FrameLayout
import com.google.android.gms.ads.AdSize

/**
 * Stand-in for the Google Mobile Ads SDK's Ad Manager banner view (play-services-ads is not on Maven Central).
 * It holds the unit id and sizes it is given; no creative is ever loaded into it here (Google ad requests end
 * as "no fill"), and it records whether it is paused or destroyed.
 */
class AdManagerAdView(context: Context) : FrameLayout(context) {
    var adUnitId: String? = null
    private var adSizes: List<AdSize> = emptyList()
    var isPaused = false
        private set
    var isDestroyed = false
        private set

    /** The size of the banner: the first of the sizes set, until a creative decides otherwise. */
    val adSize: AdSize?
        get() = adSizes.firstOrNull()

    fun setAdSizes(vararg sizes: AdSize) {
        adSizes = sizes.toList()
    }

    fun getAdSizes(): Array<AdSize> = adSizes.toTypedArray()

    fun resume() {
        isPaused = false
    }

    fun pause() {
        isPaused = true
    }

    fun destroy() {
        isDestroyed = true
        removeAllViews()
    }
}
