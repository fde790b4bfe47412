/*
 * Requests ads for a section, prepares them, and passes each one ready for display to the supplied
 * tryToPlaceAd callback. A load starts in tryToLoadAd, which gates on limits, pacing and brand
 * safety before choosing a direct DFP or a Flint request. The stream then goes through
 * subscribeAdStream, which waits for MRAID views to load and builds floating video or native
 * views. adPosition, pendingAdHolder, fetchAllowed and adDisposable are shared by all methods. The
 * caller is expected to call advanceAdPosition after a placement; until then, later loads only
 * retry placing the pending holder.
 */
package flipboard.service

import adtargeting.AdTargeting
import adtargeting.AdViewReleaser
import adtargeting.BrandSafetyTargeting
import ads.AdImpressionListener
import ads.AdQueryConfig
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.core.view.doOnLayout
import androidx.lifecycle.lifecycleScope
import android.widget.Toast
import app.util2.observeOnMain
import app.util2.subscribeOnIo
import ads.VideoPlayerHelper
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FloaterManager
import flipboard.gui.MraidAdView
import flipboard.gui.PersistentVideoAdView
import flipboard.gui.section.item.NativeAdItemView
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.util.Logger
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import java.util.TreeMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import support.AdProcessor
import util.toPixels
import ads.CrashReporter

/**
 * adLimit of -1 means no cap. getPlacedAds supplies the placed-ad map keyed by item index, which
 * discardUnseenAds clears through its views. tryToPlaceAd receives every holder the stream emits.
 */
class AdManager(
    private val activity: FlipboardActivity,
    private val fromBriefing: Boolean,
    private val adLimit: Int = -1,
    private val adQueryConfig: AdQueryConfig,
    private val getPlacedAds: () -> TreeMap<Int, AdRuntime.AdHolder>,
    private val tryToPlaceAd: (AdRuntime.AdHolder) -> Unit
) {

    /**
     * Counts the ads advanced past since the last reset; requests send adPosition + 1 as the
     * position of the next ad.
     */
    private var adPosition = 0

    /**
     * Holds the last emitted holder until advanceAdPosition or discardUnseenAds clears it; while
     * set, tryToLoadAd retries placement instead of fetching.
     */
    private var pendingAdHolder: AdRuntime.AdHolder? = null
    /**
     * Non-null while a stream is subscribed, which blocks new loads; doFinally nulls it on
     * completion, error or dispose.
     */
    private var adDisposable: Disposable? = null

    fun getAdPacing(sectionId: String): Int {
        return AdRuntime.computeAdPacing(sectionId, adPosition, true)
    }

    /**
     * Returns true once more than the timeout has passed since the last persistent video was seen.
     * With no stored timestamp the stored time reads as 0, so the result is true. Example: a 300 s
     * timeout and a view 200 s ago give false.
     */
    private fun isPersistentCapped(): Boolean {
        // The debug override is a string preference; when absent it becomes -1, which selects the
        // config timeout below.
        val overrideTimeout = sharedPreferences().getString("pref_key_persistent_video_ad_frequency_cap_override", null)?.toInt() ?: -1
        val timeout = if (overrideTimeout == -1) {
            ConfigSettingsLoader.getConfig().showPersistentVideoTimeoutSeconds.toLong()
        } else {
            overrideTimeout.toLong()
        }
        return System.currentTimeMillis() - sharedPreferences().getLong("last_persistent_video_ad_seen", 0) > TimeUnit.SECONDS.toMillis(timeout)
    }

    private fun isAdLimitReached(): Boolean {
        // Example: adLimit 3 with adPosition 3 is reached; adLimit -1 never is.
        return adLimit != -1 && adPosition >= adLimit
    }

    fun isBriefingOrPersistent(): Boolean {
        // Only reflects fromBriefing; nothing here tracks a persistent mode separately.
        return fromBriefing
    }

    private fun subscribeAdStream(stream: Observable<AdRuntime.AdHolder>, section: Section, resultIndex: Int, fromInline: Boolean, floatingViewCoordinator: FloaterManager) {
        // Pacing is read once, before any async work, so every emitted ad gets the value for the
        // current adPosition.
        val totalAdPrep = getAdPacing(section.sectionId)
        // Disposing any earlier stream makes a replacement stream, for example from onAdDropped,
        // take over from a load still in flight.
        adDisposable?.dispose()
        val mraidStream = stream
            .flatMap { adHolder ->
                val ad = adHolder.ad
                // Only valid standard MRAID ads wait for their web view to load; all other ads
                // pass straight through.
                if ("standard" == ad.ad_type
                    && ad.item != null
                    && ad.item.isMraidAd() && ad.isValid
                ) {
                    // Emits only after the MRAID view reports it has loaded. The view is built on
                    // the main thread, and the config timeout turns a view that never loads into
                    // an error.
                    Observable.create<AdRuntime.AdHolder> { emitter ->
                        val adView = MraidAdView(
                            activity,
                            if (isBriefingOrPersistent()) null else resultIndex.toPixels(activity)
                        )
                        // Emitting and completing here releases the holder to the next stage with
                        // its view already attached.
                        adView.onMraidViewLoaded = {
                            emitter.onNext(adHolder)
                            emitter.onComplete()
                        }
                        adView.setAd(ad.item)
                        adHolder.mraidAdView = adView
                    }.subscribeOn(AndroidSchedulers.mainThread())
                        .timeout(
                            ConfigSettingsLoader.getConfig().briefingMraidAdsTimeoutSeconds.toLong(),
                            TimeUnit.SECONDS
                        )
                        .doOnError {
                            // A timed-out or failed MRAID ad is reported as UNPLACED; the error
                            // then ends the stream and reaches the warn logger in subscribe.
                            reportTrackingUrls(ad, ad.impression_tracking_urls, AdRuntime.ImpressionEvent.UNPLACED)
                            CrashReporter.reportNonFatal(it)
                        }
                } else {
                    Observable.just(adHolder)
                }
            }
        adDisposable = mraidStream.observeOnMain()
            .flatMap { adHolder ->
                val item = adHolder.ad.item
                val nativeAd = item?.dfpUnifiedNativeAd
                val refersTo = item?.refersTo
                // VAST ads get a floating persistent video only when video can play and the load
                // is not inline; inline VAST ads fall through to the plain branch.
                if (adHolder.ad.isVast() && isVideoAdsEnabled && !fromInline) {
                    // Fetching stays blocked while the persistent video floats, until
                    // enableAdFetch or resetAds sets the flag again.
                    fetchAllowed = false
                    Observable.create<AdRuntime.AdHolder> { emitter ->
                        val videoAdView = PersistentVideoAdView(
                            activity,
                            if (!isBriefingOrPersistent()) R.layout.persistent_video_ad_ngl else R.layout.persistent_video_ad
                        )
                        videoAdView.bind(this@AdManager, section, adHolder.ad, true)
                        adHolder.floatingView = videoAdView
                        // Emit once the view has been laid out
                        videoAdView.doOnLayout {
                            emitter.onNext(adHolder)
                            emitter.onComplete()
                        }
                        floatingViewCoordinator.addFloater(videoAdView, adHolder.ad.position)
                    }
                } else if (adHolder.ad.isDfpPersistentVideo() && refersTo != null && isBriefingDfpPersistentVideoEnabled && !fromInline) {
                    fetchAllowed = false
                    Observable.create<AdRuntime.AdHolder> { emitter ->
                        val verticalPadding = activity.resources.getDimensionPixelSize(R.dimen.spacing_12)
                        val layoutId = if (!isBriefingOrPersistent()) {
                            R.layout.constructed_native_ad_item_ngl
                        } else {
                            R.layout.constructed_native_ad_item
                        }
                        // Outside briefings, the requested height (the resultIndex argument) caps
                        // the view height; briefings leave it unbounded.
                        val height = if (!isBriefingOrPersistent()) resultIndex.toPixels(activity) else null
                        val itemView = NativeAdItemView.create(activity, layoutId, sponsoredSlugOnTop = true, maxHeight = height)
                        itemView.bindItem(item, section)
                        val nativeAdView = itemView.attachToNativeAdView()
                        if (!isBriefingOrPersistent()) {
                            nativeAdView.setPadding(nativeAdView.paddingLeft, verticalPadding, nativeAdView.paddingRight, verticalPadding)
                        }
                        if (nativeAd != null) {
                            nativeAdView.setNativeAd(nativeAd)
                        }
                        itemView.setOnClickListener {
                            // Clicks report through the referenced item's tracking URLs, not those
                            // of the outer ad.
                            AdRuntime.trackClick(refersTo.clickTrackingUrls, refersTo.flintAd)
                        }
                        // Once the session begins, the first impression records the
                        // persistent-video timestamp read by isPersistentCapped, then reports the
                        // referenced Flint ad.
                        itemView.onSessionBegun = {
                            if (!adHolder.ad.impressionLogged) {
                                markPersistentVideoSeen()
                                val flintAd = refersTo.flintAd
                                if (flintAd != null) {
                                    reportTrackingUrls(flintAd, flintAd.impression_tracking_urls, AdRuntime.ImpressionEvent.IMPRESSION, null, null)
                                }
                            }
                        }
                        val floatingView = itemView.asFloater()
                        adHolder.floatingView = floatingView
                        // Emit once the view has been laid out
                        floatingView.view.doOnLayout {
                            emitter.onNext(adHolder)
                            emitter.onComplete()
                        }
                        floatingViewCoordinator.addFloater(floatingView, adHolder.ad.position)
                        // Dismissing the floater lets fetching start again. This replaces any
                        // earlier onDismiss on the same coordinator.
                        floatingViewCoordinator.onDismiss = {
                            enableAdFetch()
                        }
                    }
                } else {
                    // Ordinary ads re-enable fetching, which undoes the block set by onAdDropped
                    // before it calls this method.
                    fetchAllowed = true
                    Observable.just(adHolder)
                }
            }
            .doOnNext {
                // Both minimums get the pacing value. Example: pacing 6 means at least 6 items and
                // 6 pages before the ad shows.
                it.ad.min_pages_before_shown = totalAdPrep
                it.ad.min_items_before_shown = totalAdPrep
                // Stored before the callback so a failed placement can be retried by the next
                // tryToLoadAd.
                pendingAdHolder = it
                tryToPlaceAd(it)
            }
            .doFinally { adDisposable = null }
            .subscribe({}, { AdRuntime.log.warn(it) })
    }

    fun release() {
        // Ads are reset before the dispose, so a stream still running cannot see a stale
        // adPosition.
        resetAds()
        adDisposable?.dispose()
    }

    /**
     * Removes every placed ad after lastItemShownPosition (exclusive) plus the pending one,
     * reports each as UNPLACED, and returns the removed indices in ascending order. Example: ads
     * at 4, 10 and 16 with lastItemShownPosition 10 return {16}.
     */
    fun discardUnseenAds(lastItemShownPosition: Int): Set<Int> {
        // Must run on the main thread because it changes the placed-ad map and releases views.
        check(FlipboardManager.instance.isOnMainThread()) { "AdManager:discardUnseenAds" }
        val discards = LinkedHashSet<Int>()
        val unplacedAds = ArrayList<AdRuntime.AdHolder>()

        pendingAdHolder?.let {
            unplacedAds.add(it)
        }
        pendingAdHolder = null

        // tailMap is a live view, so clearing it below removes those entries from the map
        // getPlacedAds returned.
        val unseenAds = getPlacedAds().tailMap(lastItemShownPosition, false)
        unseenAds.forEach { (index: Int, adHolder: AdRuntime.AdHolder) ->
            discards.add(index)
            unplacedAds.add(adHolder)
            // Views are released while iterating, before the entries are cleared.
            AdViewReleaser.release(adHolder)
        }
        unseenAds.clear()

        unplacedAds.forEach { adHolder ->
            adHolder.ad.let { ad ->
                reportTrackingUrls(ad, ad.impression_tracking_urls, AdRuntime.ImpressionEvent.UNPLACED)
            }
        }
        return discards
    }

    fun getLastPlacedIndex(): Int {
        // Returns -1 when nothing is placed, so any adSlot passes the ordering check in
        // tryToLoadAd.
        return getPlacedAds().lastEntry()?.key ?: -1
    }

    fun getPlacedAdsInRange(startIndex: Int, startInclusive: Boolean, endIndex: Int, endInclusive: Boolean): Map<Int, AdRuntime.AdHolder> {
        // Returns a live view, so later changes to the placed map show through.
        return getPlacedAds().subMap(startIndex, startInclusive, endIndex, endInclusive)
    }

    fun getAdShownFlags(ad: Ad): BooleanArray {
        // Creates a five-flag array on first use for each ad (looked up by the ad's equality) and
        // returns the same array afterwards, so callers change the stored flags directly.
        return adShownFlags[ad] ?: BooleanArray(5) { false }.also {
            adShownFlags[ad] = it
        }
    }

    fun enableAdFetch() {
        fetchAllowed = true
    }

    fun advanceAdPosition() {
        // Clearing the pending holder lets the next tryToLoadAd start a new request.
        adPosition += 1
        pendingAdHolder = null
    }

    /**
     * Replaces a dropped ad with its Flint backup ad, or with a no-ad when there is none.
     *
     * @param adHolder Ad Holder that was dropped
     */
    fun onAdDropped(adHolder: AdRuntime.AdHolder, section: Section, floatingViewCoordinator: FloaterManager) {
        // The dropped ad's floater and views are removed before the replacement is prepared.
        floatingViewCoordinator.removeFloater(adHolder.ad.position)
        AdViewReleaser.release(adHolder)

        val fallbackAd = adHolder.flintBackupAd
        lateinit var impressionReason: String
        if (fallbackAd != null) {
            // Fetching is blocked until subscribeAdStream handles the replacement; a plain
            // replacement re-enables it there.
            fetchAllowed = false
            AdRuntime.log.info("> Replacing it with the Flint backup Ad")
            impressionReason = "brand_safety_flint_ad"
            fallbackAd.impressionReason = impressionReason
            // The backup passes through the same preparation with zero width and height and no
            // neighboring URLs. subscribeAdStream then disposes any stream still in flight.
            val stream =
                AdProcessor.prepareAds(
                    listOf(fallbackAd),
                    0,
                    0,
                    fromBriefing,
                    isPersistentCapped(),
                    true,
                    adQueryConfig,
                    emptyList(),
                    section,
                    adPosition + 1
                )
            subscribeAdStream(
                stream,
                section,
                0,
                fromInline = false,
                floatingViewCoordinator = floatingViewCoordinator
            )
        } else {
            fetchAllowed = false
            AdRuntime.log.info("> Replacing it with a no-ad")
            impressionReason = "brand_safety_dropped"
            // The dropped ad itself is turned into a no-ad in place, so its position still gets a
            // prepared holder.
            adHolder.ad.apply {
                this.impressionReason = impressionReason
                ad_type = "no-ad"
                item = null
            }
            val stream =
                AdProcessor.prepareAds(
                    listOf(adHolder.ad),
                    0,
                    0,
                    fromBriefing,
                    isPersistentCapped(),
                    true,
                    adQueryConfig,
                    emptyList(),
                    section,
                    adPosition + 1
                )
            subscribeAdStream(
                stream,
                section,
                0,
                fromInline = false,
                floatingViewCoordinator = floatingViewCoordinator
            )
        }

        // Both branches assign impressionReason, so the lateinit value is always set by the time
        // it is read here.
        FlipboardManager.instance.firebaseAnalytics.logEvent(
            "brand_safety_ad_dropped",
            Bundle().apply {
                putString("content", adHolder.ad.sub_type)
                putString("content_type", adHolder.ad.item?.getType() ?: "")
                putString("method", impressionReason)
            }
        )
    }

    /**
     * Returns the indices of web-view ads placed strictly before the smaller of the first visible
     * index and the last placed index. Example: ads at 3 (web view), 9 and 15 with first visible
     * 12 give headMap(12) = {3, 9}, filtered to {3}.
     */
    fun getWebViewAdIndices(currentFirstVisibleItemIndex: Int): Set<Int> {
        val lastPlacedIndex = getLastPlacedIndex()
        // A negative last index means nothing has been placed yet.
        if (lastPlacedIndex < 0) {
            return emptySet()
        }

        val below = getPlacedAds().headMap(Math.min(currentFirstVisibleItemIndex, lastPlacedIndex), false)
        val webViewAds = below.filter {
            val item = it.value.ad.item
            item?.isAdWithWebView() == true
        }
        return if (webViewAds.isEmpty()) emptySet() else webViewAds.keys
    }

    /**
     * Only ads with web views have their views released. Entries stay in the placed map and
     * pendingAdHolder is left unchanged.
     */
    fun resetAds() {
        adPosition = 0
        getPlacedAds().values
            .filter {
                val item = it.ad.item
                item?.isAdWithWebView() == true
            }
            .forEach {
                AdViewReleaser.release(it)
            }
        adShownFlags.clear()
        fetchAllowed = true
    }

    fun reportTrackingUrls(
        ad: Ad,
        impressionTrackingUrls: List<String>?,
        event: AdRuntime.ImpressionEvent,
        nativeAdView: AdImpressionListener? = null,
        view: View? = null
    ) {
        // Already-logged ads are skipped, which stops repeated UNPLACED or IMPRESSION reports for
        // the same ad.
        if (!ad.impressionLogged) {
            AdRuntime.trackImpression(ad.impressionValue, event, impressionTrackingUrls, ad, view)
            // The listener callback is posted to the UI thread because this can be reached from
            // stream error handlers.
            FlipboardManager.instance.runOnUiThread {
                nativeAdView?.onImpressionLogged()
            }
        }
    }

    /**
     * Per-ad flag arrays handed out by getAdShownFlags and dropped on resetAds.
     */
    private val adShownFlags = HashMap<Ad, BooleanArray>()

    /**
     * Set false while a floating ad or a drop replacement is active; tryToLoadAd returns early
     * until something sets it back to true.
     */
    private var fetchAllowed = true

    /**
     * @param adQueryFeedId      feed id used for the ad query
     * @param width              the desired ad width
     * @param height             the desired ad height
     * @param adSlot             the index where the ad would be placed
     * @param itemsAvailable     the number of items shown since the last ad
     */

    fun tryToLoadAd(
        section: Section,
        adQueryFeedId: String,
        width: Int,
        height: Int,
        adSlot: Int,
        itemsAvailable: Int,
        fromInline: Boolean,
        floatingViewCoordinator: FloaterManager,
        urls: (() -> List<String>?)? = null,
        brandSafety: (() -> BrandSafetyTargeting?)? = null
    ) {
        // Gates are checked in order: ads disabled, a stream in flight, a slot before the last
        // placed ad, a blocked fetch, then the ad limit.
        if (FlipboardManager.instance.areAdsDisabled()) {
            return
        }

        if (adDisposable != null
            || getLastPlacedIndex() > adSlot
            || !fetchAllowed
            || isAdLimitReached()) {
            return
        }

        // A prepared but unplaced ad is retried instead of fetching another one.
        pendingAdHolder?.let {
            tryToPlaceAd(it)
            return
        }

        val totalAdPrep = getAdPacing(section.sectionId)
        val adMinimumPositionOffset = AdTargeting.adPrepOffset()

        if (!fromBriefing) {
            // Example: pacing 6 and prep offset 2 need 4 items, so 3 items return early. An offset
            // of -1 needs none, and offsets outside 0..pacing are clamped, so 10 gives 0 and -3
            // gives 6.
            val minimumShownItems = when (adMinimumPositionOffset) {
                -1 -> 0
                else -> (totalAdPrep - adMinimumPositionOffset).coerceIn(0, totalAdPrep)
            }
            if (AdRuntime.log.isEnabled) {
                Log.d(
                    if (AdRuntime.log == Logger.MAIN) Logger.tag else Logger.tag + ": " + AdRuntime.log.name,
                    "Ad prep = $adMinimumPositionOffset, Ad pacing = $totalAdPrep, items shown since last ad = $itemsAvailable"
                )
            }
            if (itemsAvailable < minimumShownItems) {
                return
            }
        }

        var brandSafetyTargeting: BrandSafetyTargeting? = null
        if (AdTargeting.isBrandSafetyEnabled(fromBriefing)) {
            // When brand safety is on, a missing supplier or a null result cancels the load rather
            // than requesting an untargeted ad.
            brandSafetyTargeting = brandSafety?.invoke() ?: return
            if (AdRuntime.log.isEnabled) {
                Log.d(
                    if (AdRuntime.log == Logger.MAIN) Logger.tag else Logger.tag + ": " + AdRuntime.log.name,
                    "Brand Safety targeting: $brandSafetyTargeting"
                )
            }
        }

        val categoryTagUrls = urls?.invoke() ?: emptyList()
        AdRuntime.log.info("[Neighboring URLs] " + categoryTagUrls.joinToString())

        if (sharedPreferences().getBoolean("pref_key_enable_ad_fetch_toast", false)) {
            // Launched on the activity's lifecycle scope so the toast shows on the main thread and
            // is dropped once the activity is destroyed.
            activity.lifecycleScope.launch {
                val message = if (isBriefingOrPersistent()) {
                    "Fetching next ad"
                } else {
                    "Fetching next ad after $itemsAvailable items since last ad, Ad Prep=$adMinimumPositionOffset Ad Pacing=$totalAdPrep"
                }
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
            }
        }

        val loadingStartedAt = System.currentTimeMillis()
        val stream: Observable<AdRuntime.AdHolder>
        if (sharedPreferences().getBoolean("pref_key_enable_dfp_direct_request", false)) {
            if (AdRuntime.log.isEnabled) {
                Log.d(
                    if (AdRuntime.log == Logger.MAIN) Logger.tag else Logger.tag + ": " + AdRuntime.log.name,
                    "Requesting an Ad from DFP"
                )
            }
            // Direct DFP requests skip Flint and prepare one synthetic redirect ad with pacing
            // already set.
            val ad = Ad().apply {
                ad_type = "native"
                sub_type = "dfp_redirect"
                item = FeedItem().apply {
                    type = "dfp-redirect"
                }
            }
            ad.min_items_before_shown = totalAdPrep
            ad.min_pages_before_shown = totalAdPrep
            stream = AdProcessor.prepareAds(
                listOf(ad),
                width,
                height,
                fromBriefing,
                isPersistentCapped(),
                true,
                adQueryConfig,
                categoryTagUrls,
                section,
                adPosition + 1,
                brandSafetyTargeting
            )
        } else {
            if (AdRuntime.log.isEnabled) {
                Log.d(
                    if (AdRuntime.log == Logger.MAIN) Logger.tag else Logger.tag + ": " + AdRuntime.log.name,
                    "Requesting an Ad from Flint"
                )
            }
            val adQueryParams = AdTargeting.buildAdQueryParams(
                true,
                fromBriefing,
                adPosition + 1,
                isPersistentCapped(),
                section.meta.adHints?.gamAdUnit,
                brandSafetyTargeting
            )
            // The Flint request runs on the IO scheduler, and a response without ads becomes an
            // error that subscribe logs.
            stream = AdRequests.fetchAds(
                    adQueryFeedId,
                    0,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    fromBriefing,
                    true,
                    adQueryParams,
                    isPersistentCapped()
                ).subscribeOnIo()
                .doOnNext {
                    if (it.ads.isNullOrEmpty()) {
                        throw RuntimeException("No ads in result object")
                    }
                }
                .map { it.ads }
                .flatMap { adsList ->
                    adsList.forEach { ad ->
                        ad.setLoadingTime(System.currentTimeMillis() - loadingStartedAt)
                    }
                    // If any ad other than a DFP redirect has a floor price, the whole list goes
                    // through floor-priced preparation, which gets no neighboring URLs.
                    if (adsList.find { it.sub_type != "dfp_redirect" }?.flcpm != null) {
                        return@flatMap AdProcessor.prepareFloorPricedAds(
                            adsList,
                            width,
                            height,
                            isBriefingOrPersistent(),
                            isPersistentCapped(),
                            true,
                            adQueryConfig,
                            emptyList(),
                            section,
                            adPosition + 1,
                            brandSafetyTargeting
                        )
                    }
                    AdProcessor.prepareAds(
                        adsList,
                        width,
                        height,
                        isBriefingOrPersistent(),
                        isPersistentCapped(),
                        true,
                        adQueryConfig,
                        categoryTagUrls,
                        section,
                        adPosition + 1,
                        brandSafetyTargeting
                    )
                }
        }

        // height is passed as the resultIndex argument, which the builders convert to pixels as
        // the maximum view height.
        return subscribeAdStream(stream, section, height, fromInline, floatingViewCoordinator)
    }

    companion object {
        val isBriefingDfpPersistentVideoEnabled: Boolean
            get() = ConfigSettingsLoader.getConfig().enableBriefingDfpPersistentVideoAds

        val isVideoAdsEnabled: Boolean
            get() = VideoPlayerHelper.canShowVideo()

        fun canPlayVastVideo(): Boolean = isVideoAdsEnabled

        /**
         * DFP video needs both playable video and the briefing config flag.
         */
        fun canPlayDfpVideo(): Boolean = isVideoAdsEnabled && isBriefingDfpPersistentVideoEnabled

        fun markPersistentVideoSeen() {
            val editor = sharedPreferences().edit()
            // Writes the timestamp read by isPersistentCapped; clearPersistentVideoSeen removes
            // it, so the check then behaves as if no video had been seen.
            editor.putLong("last_persistent_video_ad_seen", System.currentTimeMillis())
            editor.apply()
        }

        fun clearPersistentVideoSeen() {
            val editor = sharedPreferences().edit()
            editor.remove("last_persistent_video_ad_seen")
            editor.apply()
        }
    }
}
