package flipboard.service

import app.rx.EventBus
import android.content.Context
import android.view.View
import ads.IntentFactory
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.gui.ImageStyleBase
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.util.Logger
import io.reactivex.rxjava3.core.Observable
import app.util2.subscribeOnIo
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.Request

/**
 * What the app does with an ad once the ad server has placed it: the holder that carries it to
 * its view, and the reports of its impressions, clicks and follows, sent as GET requests to the
 * tracking URLs the ad server gave.
 */
object AdRuntime {
    @JvmField
    val log: Logger = Logger.create("ads")

    /** How an ad's impression ended: it was seen, it was dropped before it could be shown, or its slot held no ad (skipped). */
    enum class ImpressionEvent {
        IMPRESSION,
        UNPLACED,
        SKIPPED,
    }

    /**
     * One ad on its way to the feed, with the view built for it: a web (MRAID) view, a floating
     * view, or an item view. [flintBackupAd] replaces the ad when brand safety drops it.
     */
    class AdHolder(val ad: Ad) {
        var flintBackupAd: Ad? = null
        var mraidAdView: View? = null
        var floatingView: ImageStyleBase<out View>? = null
        var adItemView: View? = null
        /** The player view of a video ad (VAST or Ad Manager video), once built. */
        var videoView: View? = null

        /** The view that shows the ad; it exists once the ad has been prepared for placing. */
        val view: View
            get() = mraidAdView ?: floatingView?.view ?: adItemView
                ?: throw IllegalStateException("Ad ${ad.ad_id} has no view yet")
    }

    /** Ads run in this app: the user has not turned them off in the settings. */
    @JvmStatic
    fun enabled(): Boolean = !FlipboardManager.instance.areAdsDisabled()

    /** Sends a GET request to each URL on an IO thread; a URL that fails is logged and skipped. */
    @JvmStatic
    fun sendUrls(urls: List<String>) {
        if (urls.isEmpty()) {
            return
        }
        val client = FlipboardManager.instance.networkManager.httpClient
        Observable.fromIterable(urls)
            .subscribeOn(Schedulers.io())
            .subscribe({ url ->
                try {
                    client.newCall(Request.Builder().url(url).build()).execute().close()
                } catch (e: Exception) {
                    log.warn("tracking url %s failed: %s", url, e)
                }
            }, { log.warn(it) })
    }

    /**
     * Records the impression of [ad] once: an ad that was seen reports its tracking URLs; one
     * dropped unseen ([ImpressionEvent.UNPLACED]) is only marked, so it is not counted later.
     */
    @JvmStatic
    fun trackImpression(impressionValue: String?, event: ImpressionEvent, urls: List<String>?, ad: Ad, view: View?) {
        if (ad.impressionLogged) {
            return
        }
        ad.impressionLogged = true
        log.info("impression %s of ad %s (%s)", event, ad.ad_id ?: "", impressionValue ?: "")
        if (event == ImpressionEvent.IMPRESSION) {
            urls?.let { sendUrls(it) }
            impressionBus.post(ad)
        }
    }

    /** The ads whose impression was logged (seen), as they are. */
    @JvmField
    val impressionBus = EventBus<Ad>()

    /** Reports a click on an ad item: its click tracking URLs, and those of the Flint ad behind it. */
    @JvmStatic
    fun trackClick(clickTrackingUrls: List<String>?, flintAd: Ad?) {
        clickTrackingUrls?.let { sendUrls(it) }
        flintAd?.item?.clickTrackingUrls?.let { sendUrls(it) }
    }

    /**
     * Reports that a section was followed (or unfollowed) from [ad]: a follow that came from an
     * ad counts as a click on it. [partnerId] names the partner whose section it was.
     */
    @JvmStatic
    fun reportFollow(partnerId: String?, ad: Ad?, userInitiated: Boolean, fromBriefing: Boolean) {
        if (ad == null || !userInitiated) {
            return
        }
        log.info("follow from ad %s (partner %s, briefing %s)", ad.ad_id ?: "", partnerId ?: "", fromBriefing)
        ad.item?.let { item: FeedItem -> trackClick(item.clickTrackingUrls, item.flintAd) }
    }

    /**
     * Reports a click on an ad: its click tracking URLs, those of its Flint ad, and, for a Google
     * custom-format ad, a click on the asset named [assetName].
     */
    @JvmStatic
    fun trackClickUrls(clickTrackingUrls: List<String>?, flintAd: Ad?, customFormatAd: NativeCustomFormatAd?, assetName: String) {
        trackClick(clickTrackingUrls, flintAd)
        customFormatAd?.performClick(assetName)
    }

    /** Opens [url] an ad links to, in the browser; [section] is where the ad was shown, if known. */
    @JvmStatic
    fun openUrl(context: Context, section: Section?, flintAd: Ad?, url: String) {
        log.info("ad %s opens %s from %s", flintAd?.ad_id ?: "", url, section?.sectionId ?: "")
        IntentFactory.openUrl(context, null, url, "ad")
    }

    /**
     * Reports how long ([duration] ms) an ad was in view, under its [metricValue]; [trackFlintAds]
     * false leaves the report out.
     */
    @JvmStatic
    fun trackViewed(metricValue: String, duration: Long, uniquesDisplayed: Int?, engagements: Int?, trackFlintAds: Boolean) {
        if (trackFlintAds) {
            sendMetric(metricValue, duration, uniquesDisplayed, engagements)
        }
    }

    /**
     * Reports [metricValue] of an ad with a count or time [value] (loops played, seconds watched)
     * as [trackViewed] does: [trackFlintAds] false leaves the report out.
     */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun trackMetric(metricValue: String, value: Long, flintAd: Ad?, trackFlintAds: Boolean, navFrom: String?, fromBriefing: Boolean) {
        trackViewed(metricValue, value, null, null, trackFlintAds)
    }

    /** [trackMetric] of a video ad's playback (loops, time watched), when the ad names a [metricValue] for it. */
    @JvmStatic
    fun trackPlaybackDuration(metricValue: String?, value: Long, flintAd: Ad?, trackFlintAds: Boolean, navFrom: String?, fromBriefing: Boolean) {
        metricValue?.let { trackMetric(it, value, flintAd, trackFlintAds, navFrom, fromBriefing) }
    }

    /**
     * Reports an event of an ad (expanded, collapsed...) under its [metricValue]; with
     * [appendExtraData] it counts as one engagement with the ad.
     */
    @JvmStatic
    fun trackEvent(metricValue: String?, flintAd: Ad?, trackFlintAds: Boolean, appendExtraData: Boolean) {
        if (metricValue != null && trackFlintAds) {
            log.info("ad %s event %s", flintAd?.ad_id ?: "", metricValue)
            sendMetric(metricValue, 0, null, if (appendExtraData) 1 else null)
        }
    }

    /** A page's metric value (a storyboard page's display trackers), sent as [trackEvent] sends an ad's. */
    @JvmStatic
    fun trackMetricValue(metricValue: String?, flintAd: Ad?, trackFlintAds: Boolean, appendExtraData: Boolean) =
        trackEvent(metricValue, flintAd, trackFlintAds, appendExtraData)

    private fun sendMetric(metricValue: String, duration: Long, uniquesDisplayed: Int?, engagements: Int?) {
        AdRequests.sendMetric(metricValue, duration, uniquesDisplayed, engagements)
            .subscribeOnIo()
            .subscribe({}, { log.warn(it) })
    }

    /**
     * How many feed items go between two ads: the override in the settings, when one is set
     * (0 or more), or else the app config's range for the layout, scrolling or flipping (at
     * least 1). It is the same for every section and ad position.
     */
    @JvmStatic
    fun computeAdPacing(sectionId: String, adPosition: Int, isScrolling: Boolean): Int {
        val key = if (isScrolling) "pref_key_ad_insertion_range_override_ngl" else "pref_key_ad_insertion_range_override_flipping"
        val override = settingsPreferences.getString(key, null)?.toIntOrNull() ?: -1
        if (override > -1) {
            return override
        }
        val config = ConfigSettingsLoader.getConfig()
        return (if (isScrolling) config.adInsertionRangeNGL else config.adInsertionRange).coerceAtLeast(1)
    }
}
