package com.google.android.gms.ads.nativead

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.gms.ads.MediaContent

/**
 * Stand-in for the Google Mobile Ads SDK's native ad media view (play-services-ads is not on Maven
 * Central): a frame that keeps the media content it is given to show.
 */
open class MediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var mediaContent: MediaContent? = null
}
