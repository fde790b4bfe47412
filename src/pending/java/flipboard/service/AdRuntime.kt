package flipboard.service

import android.view.View
import flipboard.gui.FloatingView
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.util.Logger
import io.reactivex.rxjava3.core.Observable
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

    /** How an ad's impression ended: it was seen, or it was dropped before it could be shown. */
    enum class ImpressionEvent {
        IMPRESSION,
        UNPLACED,
    }

    /**
     * One ad on its way to the feed, with the view built for it: a web (MRAID) view, a floating
     * view, or an item view. [flintBackupAd] replaces the ad when brand safety drops it.
     */
    class AdHolder(val ad: Ad) {
        var flintBackupAd: Ad? = null
        var mraidAdView: View? = null
        var floatingView: FloatingView? = null
        var adItemView: View? = null

        /** The view that shows the ad; it exists once the ad has been prepared for placing. */
        val view: View
            get() = mraidAdView ?: floatingView?.view ?: adItemView
                ?: throw IllegalStateException("Ad ${ad.ad_id} has no view yet")
    }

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
        if (event == ImpressionEvent.IMPRESSION && urls != null) {
            sendUrls(urls)
        }
    }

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
}
