package com.google.android.gms.ads

/**
 * Stand-in for the Google Mobile Ads SDK's banner size (play-services-ads is not on Maven Central): a width and
 * height in dp.
 */
class AdSize(val width: Int, val height: Int) {
    override fun toString(): String = "${width}x$height"
}
