/*
 * Ad helpers: destroyAd releases an ad holder's view or native ad objects by view type, the size
 * checks match an ad's item against fixed banner sizes, and shouldUseBrandSafety uses those checks
 * to pick a config flag per ad kind.
 */
package app.boards

import flipboard.gui.MraidAdView
import flipboard.gui.section.item.AdItemView
import flipboard.gui.section.item.MraidAdItemView
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdRuntime
import flipboard.service.ConfigSettingsLoader

/**
 * Only the first matching view type is handled. Any other view has its item's unified native and
 * custom template ads destroyed.
 */
fun AdRuntime.AdHolder.destroyAd() {
    val adView = view
    if (adView is MraidAdView) {
        adView.stopMraid()
    } else if (adView is AdItemView) {
        adView.destroyAdView()
    } else if (adView is MraidAdItemView) {
        ad.item?.dfpNativeCustomTemplateAd?.destroy()
        adView.stopMraid()
    } else {
        ad.item?.let { feedItem ->
            feedItem.dfpUnifiedNativeAd?.destroy()
            feedItem.dfpNativeCustomTemplateAd?.destroy()
        }
    }
}

fun Ad.isAd300x250Mraid() = item?.matchesAdSize(300, 250) ?: false

fun Ad.isAd300x600Mraid() = item?.matchesAdSize(300, 600) ?: false

fun Ad.isAd360x470Mraid() = item?.matchesAdSize(360, 470) ?: false

fun Ad.shouldUseBrandSafety(): Boolean {
    // A referring item is judged by the item it refers to. A missing item, or ad type "no-ad",
    // gives false.
    val feedItem = item?.refersTo ?: item
    if (feedItem == null || ad_type == "no-ad") {
        return false
    }
    return feedItem.run {
        // The first match wins: MRAID items give false before any size check. The size checks read
        // the ad's own item, not feedItem.
        when {
            dfpNativeCustomTemplateAd != null -> feedItem.isBrandSafetyAd()
            feedItem.isNativeAdx() -> ConfigSettingsLoader.getConfig().useBrandSafetyWithNativeSystemTemplateAds
            feedItem.isMraidAd() -> false
            feedItem.isMraidFullBleed() -> ConfigSettingsLoader.getConfig().useBrandSafetyWithFullscreenBannerAds
            isAd300x250Mraid() -> ConfigSettingsLoader.getConfig().useBrandSafetyWith300x250BannerAds
            isAd300x600Mraid() -> ConfigSettingsLoader.getConfig().useBrandSafetyWith300x600BannerAds
            isAd360x470Mraid() -> ConfigSettingsLoader.getConfig().useBrandSafetyWith360x470BannerAds
            else -> false
        }
    }
}

/**
 * Missing size data, or an item of another kind, gives false.
 */
fun FeedItem.matchesAdSize(width: Int, height: Int) =
    when {
        isMraidAd() -> size?.run { this.width == width && this.height == height }

        isMraidAdx() -> {
            dfp_ad_sizes?.find {
                it.width == width && it.height == height
            } != null
        }

        else -> false
    } ?: false
