package com.google.android.gms.ads.nativead

import android.net.Uri
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.ResponseInfo

/**
 * Stand-in for the Google Mobile Ads SDK's native ad (play-services-ads is not on Maven Central).
 * No ad is ever loaded through it here, as every Google ad request ends as "no fill"; it holds the
 * texts an ad shows and whether it was destroyed.
 */
open class NativeAd(
    val headline: String? = null,
    val body: String? = null,
    val callToAction: String? = null,
    val advertiser: String? = null,
    val icon: Image? = null,
    val mediaContent: MediaContent? = null,
    val responseInfo: ResponseInfo? = null,
) {
    /** An image of the ad (its icon), at [uri]. */
    class Image(val uri: Uri?)

    var isDestroyed = false
        private set

    fun destroy() {
        isDestroyed = true
    }
}
