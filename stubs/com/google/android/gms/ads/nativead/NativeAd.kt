package com.google.android.gms.ads.nativead

/**
 * Stand-in for the Google Mobile Ads SDK's native ad (play-services-ads is not on Maven Central).
 * No ad is ever loaded through it here, as every Google ad request ends as "no fill"; it holds the
 * texts an ad shows and whether it was destroyed.
 */
open class NativeAd(val headline: String? = null, val body: String? = null, val callToAction: String? = null) {
    var isDestroyed = false
        private set

    fun destroy() {
        isDestroyed = true
    }
}
