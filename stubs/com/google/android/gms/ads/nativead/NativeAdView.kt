package com.google.android.gms.ads.nativead

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * Stand-in for the Google Mobile Ads SDK's native ad container (play-services-ads is not on Maven
 * Central): a frame that keeps the native ad it shows.
 */
open class NativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var nativeAd: NativeAd? = null
        private set

    /** The views that show the ad's assets; a tap on one of them is a click on the ad. */
    var headlineView: View? = null
    var bodyView: View? = null
    var callToActionView: View? = null
    var advertiserView: View? = null
    var iconView: View? = null
    var mediaView: MediaView? = null

    fun setNativeAd(ad: NativeAd) {
        nativeAd = ad
    }

    fun destroy() {
        nativeAd?.destroy()
        nativeAd = null
    }
}
