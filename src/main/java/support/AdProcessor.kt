package support

import ads.AdQueryConfig
import ads.VideoPlayerHelper
import adtargeting.BrandSafetyTargeting
import flipboard.model.Ad
import flipboard.service.AdRuntime
import flipboard.service.Section
import io.reactivex.rxjava3.core.Observable

/**
 * Turns the ads the ad server placed into the holder of the one ad to show. Ads that another
 * network (Google, Facebook) would fill end as "no fill": their SDKs are not part of this app.
 */
object AdProcessor {

    /**
     * Emits the first ad of [ads] that can be shown here, with the next showable Flint ad as its
     * backup, or nothing. A "no-ad" marks its slot as taken and is emitted as it is. A video ad
     * needs video to be allowed ([canPlaceVideo], the feed's [config] and the network); an MRAID
     * ad needs its banner size enabled in [config]. [width], [height] and [neighbourUrls] are what
     * another network's request would carry.
     */
    @JvmStatic
    @JvmOverloads
    fun prepareAds(
        ads: List<Ad>,
        width: Int,
        height: Int,
        fromBriefing: Boolean,
        canPlaceVideo: Boolean,
        isScrolling: Boolean,
        config: AdQueryConfig,
        neighbourUrls: List<String>,
        section: Section,
        adPosition: Int,
        brandSafety: BrandSafetyTargeting? = null,
    ): Observable<AdRuntime.AdHolder> {
        val usable = ads.filter { canShow(it, canPlaceVideo, config) }
        val ad = usable.firstOrNull() ?: return Observable.empty()
        ads.filter { it !in usable }.forEach {
            AdRuntime.log.info("no fill for %s ad %s in %s at %s", it.sub_type ?: it.ad_type ?: "", it.ad_id ?: "", section.sectionId, adPosition)
        }
        ad.sectionId = section.sectionId
        return Observable.just(AdRuntime.AdHolder(ad).apply {
            flintBackupAd = usable.drop(1).firstOrNull { it.ad_type != NO_AD }
            // The item knows the ad it shows (an ad report sends that ad's query id).
            ad.item?.adHolder = this
        })
    }

    /**
     * Header bidding: the Flint ad with a floor price competes with what Google bids above it.
     * Google never fills here, so the first floor-priced Flint ad wins and is prepared alone.
     */
    @JvmStatic
    @JvmOverloads
    fun prepareFloorPricedAds(
        ads: List<Ad>,
        width: Int,
        height: Int,
        fromBriefing: Boolean,
        canPlaceVideo: Boolean,
        isScrolling: Boolean,
        config: AdQueryConfig,
        neighbourUrls: List<String>,
        section: Section,
        adPosition: Int,
        brandSafety: BrandSafetyTargeting? = null,
    ): Observable<AdRuntime.AdHolder> {
        val winner = ads.firstOrNull { !it.isThirdPartyNetworkAd() && it.flcpm != null } ?: return Observable.empty()
        return prepareAds(listOf(winner), width, height, fromBriefing, canPlaceVideo, isScrolling, config, neighbourUrls, section, adPosition, brandSafety)
    }

    private fun canShow(ad: Ad, canPlaceVideo: Boolean, config: AdQueryConfig): Boolean {
        if (ad.ad_type == NO_AD) {
            return true
        }
        if (!ad.isValid || ad.isThirdPartyNetworkAd() || ad.isDfpPersistentVideo) {
            return false
        }
        if (ad.isVast && !(canPlaceVideo && config.isAdVideoEnabled && VideoPlayerHelper.canShowVideo())) {
            return false
        }
        val size = ad.item?.size
        if (ad.item?.isMraidAd() == true && size != null) {
            return when {
                size.width == 300 && size.height == 250 -> config.is300x250Enabled
                size.width == 300 && size.height == 600 -> config.is300x600Enabled
                size.width == 360 && size.height == 470 -> config.is360x470Enabled
                else -> true
            }
        }
        return true
    }

    private const val NO_AD = "no-ad"
}
