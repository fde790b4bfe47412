/*
 * Builds the key-value targeting map sent with ad requests, reads the ad insertion and prep
 * intervals (a local settings override wins over remote config), fires video ad tracking events,
 * and runs the ad report flow. In the report flow, showAdReportDialog asks for a reason and a
 * confirmation and then calls reportAdFeedback. That method posts an AdReportingBody and, when the
 * response carries a signed URL and uploads are allowed, hands off to uploadAdReportData for a
 * screenshot and JSON upload. The tracking methods are @Synchronized on this object, so concurrent
 * callers update firedQuartileMetrics arrays under one lock. The limitAdTrackingCache and
 * retryCount fields are shared state used only by getLimitAdTracking.
 */
package app.boards

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import ads.ActionSheet
import ads.CrashReporter
import ads.LocationTopics
import ads.PerfTracer
import ads.VideoPlayerHelper
import ads.withTitle
import android.content.Context
import android.view.View
import app.consent2.ConsentManager
import app.experiments.ExperimentsManager
import app.experiments.FeatureFlags
import app.json.toJson
import app.rx.LoggingDisposableObserver
import messages.AppLogger
import app.util2.DisplayUtils
import app.util2.observeOnIo
import app.util2.resolveAttrData
import app.util2.subscribeOnIo
import app.util2.toJsonRequestBody
import app.video.AdPlaybackListener
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import flipboard.activities.FlipboardActivity
import flipboard.ads.AdViewport
import flipboard.app.flipping.ScreenshotHelper
import flipboard.core.R
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.Vast
import flipboard.model.AdReportingBody
import flipboard.model.AdUnit
import flipboard.model.FeedItem
import flipboard.model.Tracking
import flipboard.service.AdManager
import flipboard.service.DfpUnitOverride
import flipboard.service.AdRuntime
import flipboard.service.ConfigSettingsLoader
import flipboard.service.FlipboardManager
import flipboard.service.PreferencesStore
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger
import flipboard.util.Logger.Companion.MAIN
import io.reactivex.rxjava3.core.Observable
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.Optional
import util.VersionUtils

object AdHelper {
    /**
     * Stays empty until a Play services lookup succeeds; once present, getLimitAdTracking returns
     * the cached value without asking again.
     */
    private var limitAdTrackingCache = Optional.empty<Boolean>()

    /**
     * Counts failed lookups and is only ever incremented here; after 3 failures getLimitAdTracking
     * stops trying and answers false.
     */
    private var retryCount = 0

    private val log = Logger.create(AdHelper::class.java.simpleName)

    /**
     * A null list means the Tracking entries had no URLs for that event, so nothing is sent.
     */
    private fun reportTrackingUrls(urls: List<String>?) {
        if (urls != null) {
            AdRuntime.sendUrls(urls)
        }
    }

    /**
     * Runs only after reportAd has returned a presigned URL. A screenshot of the reported view is
     * attached for every reason except irrelevant; in that case the screenshot part stays null and
     * only the item and report JSON are uploaded.
     */
    private fun uploadAdReportData(presignedUrl: String, view: View, item: FeedItem, body: AdReportingBody, reason: ReportReason) {
        val context = view.context
        val screenshotBitmap = if (reason != ReportReason.irrelevant) {
            val screenshotHelper = ScreenshotHelper.create(context, context.resolveAttrData(R.attr.backgroundDefault))
            screenshotHelper.capture(view)
        } else null

        var screenshotBody: RequestBody? = null
        screenshotBitmap?.let {
            // Joins the cache dir and file name with exactly one slash, e.g. "/data/cache" becomes
            // "/data/cache/report_ad_screenshot.jpg", while a path already ending in "/" is kept
            // as it is.
            val sb = StringBuilder(context.cacheDir.absolutePath)
            if (sb[sb.length - 1] != '/') {
                sb.append("/")
            }
            val outputFile = File(sb.append("report_ad_screenshot.jpg").toString())
            // The file name is fixed, so each report overwrites the previous screenshot; deleting
            // first lets createNewFile start from an empty file.
            outputFile.delete()
            try {
                outputFile.createNewFile()
                // If writing fails, screenshotBody stays null and the upload below still goes out
                // without the image.
                PerfTracer.copyToFile(it.getBitmap(), outputFile)
                screenshotBody = outputFile.asRequestBody("image/jpeg".toMediaType())
            } catch (e: IOException) {
                CrashReporter.reportNonFatal(e, "Failed to upload ad info to S3")
            } finally {
                // Releasing in finally returns the captured bitmap whether or not writing
                // succeeded.
                ScreenshotHelper.release(it)
            }
        }

        val itemBody = item.toJson().toJsonRequestBody()
        val reportBody = body.toJson().toJsonRequestBody()

        // The result only drives logging. On internal builds a toast shows the presigned URL on
        // success or an error text on failure.
        FlipboardManager.instance.apiClient.service.uploadAdDataToS3(presignedUrl, VideoPlayerHelper.getFtvSet(),
            screenshotBody, itemBody, reportBody)
            .observeOnIo()
            .subscribeOnIo()
            .doOnNext {
                log.info("Successfully uploaded ad info")
                if (FlipboardManager.instance.isInternalBuild) {
                    AppLogger.showToast(FlipboardManager.instance.context, presignedUrl)
                }
            }
            .doOnError {
                CrashReporter.reportNonFatal(it, "Error reporting ad")
                if (FlipboardManager.instance.isInternalBuild) {
                    AppLogger.showToast(FlipboardManager.instance.context, "There was an error uploading the ad payload")
                }
            }
            .subscribe(LoggingDisposableObserver())
    }

    /**
     * Text and image fields come from the item it refersTo when there is one, else from the item
     * itself. Ad fields (advertiser, adapter, flint values, queryId) always come from the outer
     * item.
     */
    private fun reportAdFeedback(activity: FlipboardActivity, section: Section?, item: FeedItem, reason: ReportReason, view: View) {
        val refersTo = item.refersTo ?: item

        //Title
        val title = refersTo.strippedTitle

        //Subtitle
        val subtitle: String?
        if (refersTo.strippedExcerptText != null) {
            // Preference order is excerpt, then subtitle, then caption; all three may be null,
            // leaving subtitle null.
            subtitle = refersTo.strippedExcerptText
        } else if (refersTo.subtitle != null) {
            subtitle = refersTo.subtitle
        } else {
            subtitle = refersTo.caption
        }

        //Advertiser Name
        val advertisingName: String?
        if (item.dfpUnifiedNativeAd?.advertiser != null) {
            // The unified native ad's advertiser wins; the item's own advertiserName is the
            // fallback.
            advertisingName = item.dfpUnifiedNativeAd?.advertiser
        } else {
            advertisingName = item.advertiserName
        }

        //Ad Adapter
        val adapter: String?
        if (item.adHolder?.ad?.mediationAdapterClassName != null) {
            // The ad holder's mediation adapter is used first; otherwise the native ad's response
            // info supplies it.
            adapter = item.adHolder?.ad?.mediationAdapterClassName
        } else {
            adapter = item.dfpUnifiedNativeAd?.responseInfo?.mediationAdapterClassName
        }

        //Image Uri
        val imageUri: String?
        if (refersTo.image?.largestAvailableUrl != null) {
            imageUri = refersTo.image?.largestAvailableUrl
        } else {
            imageUri = refersTo.availableImage?.largestAvailableUrl
        }

        val body = AdReportingBody(title, subtitle, advertisingName, adapter, imageUri, item.flintAd?.click_value,
            item.flintAd?.impression_value, item.flintAd?.flint_ad_id, item.flintAd?.orderId, section?.meta?.adHints?.gamAdUnit?.unit_id)

        val queryId = item.adHolder?.ad?.queryId
        val sectionId = section?.sectionId

        //shutdown escape hatch
        val disableS3 = ConfigSettingsLoader.getConfig().disableAdReportAttachmentUpload && !FlipboardManager.instance.isInternalBuild
        val s3Enabled = !disableS3

        // Both queryId and sectionId are required. Without either, nothing is sent and a non-fatal
        // is recorded, yet the thank-you message below still shows.
        if (queryId != null && sectionId != null) {

            FlipboardManager.instance.apiClient.service.reportAd(queryId, sectionId, reason.name, s3Enabled, body.getWrapper())
                .observeOnIo()
                .subscribeOnIo()
                .doOnNext {
                    log.info("Successfully reported ad %s", body.toString())
                    // s3Enabled is sent to the server and checked again here, so a signed URL
                    // returned while uploads are disabled is ignored.
                    it.signedUrl?.let { presignedUrl ->
                        if (s3Enabled) {
                            uploadAdReportData(presignedUrl, view, item, body, reason)
                        }
                    }
                }
                .doOnError { CrashReporter.reportNonFatal(it, "Error reporting ad") }
                .subscribe(LoggingDisposableObserver())
        } else {
            CrashReporter.reportNonFatal(RuntimeException("No queryId To report ad with"))
        }

        // Shown at once, before the network call finishes, and whatever its outcome.
        AppLogger.showMessage(activity, R.string.thank_you_feedback)
    }

    @JvmStatic
    val adInsertionRangeFlipping: Int
        get() {
            // A stored override of 0 or more wins. The default "-1", or any negative value, falls
            // back to config clamped to at least 1. E.g. override "-1" with config 0 gives 1, and
            // override "0" gives 0. The stored text must parse as an Int.
            val adInsertionRangeRaw = PreferencesStore.getSettingsPreferences().getString("pref_key_ad_insertion_range_override_flipping", "-1")
            var adInsertionRange = adInsertionRangeRaw?.toInt() ?: -1

            if (adInsertionRange <= -1) {
                adInsertionRange = ConfigSettingsLoader.getConfig().adInsertionRange.coerceAtLeast(1)
            }

            return adInsertionRange
        }

    /**
     * determines how often to load ads in NGL
     */
    @JvmStatic
    val adInsertionRangeNgl: Int
        get() {
            // Same resolution as the flipping range, using the NGL preference key and config
            // value.
            val adInsertionRangeRaw = PreferencesStore.getSettingsPreferences().getString("pref_key_ad_insertion_range_override_ngl", "-1")
            var adInsertionRangeRange = adInsertionRangeRaw?.toInt() ?: -1
            if (adInsertionRangeRange <= -1) {
                adInsertionRangeRange = ConfigSettingsLoader.getConfig().adInsertionRangeNGL.coerceAtLeast(1)
            }
            return adInsertionRangeRange
        }

    @JvmStatic
    val adPrepFlipping: Int
        get() {
            // Unlike the insertion ranges, the config fallback is returned as is, without a lower
            // bound.
            val adPrepRaw = PreferencesStore.getSettingsPreferences().getString("pref_key_ad_prep_override_flipping", "-1")
            var adPrep = adPrepRaw?.toInt() ?: -1
            if (adPrep <= -1) {
                adPrep = ConfigSettingsLoader.getConfig().adPrep
            }
            return adPrep
        }

    val adPrepNgl: Int
        get() {
            val adPrepRaw = PreferencesStore.getSettingsPreferences().getString("pref_key_ad_prep_override_ngl", "-1")
            var adPrepNglValue = adPrepRaw?.toInt() ?: -1
            if (adPrepNglValue <= -1) {
                adPrepNglValue = ConfigSettingsLoader.getConfig().adPrepNGL
            }
            return adPrepNglValue
        }

    @JvmStatic
    fun buildAdTargetingParams(isScrolling: Boolean, fromBriefing: Boolean, adPosition: Int, canPlaceVideoAd: Boolean, adUnit: AdUnit?, brandSafetyTargetingKeys: BrandSafetyTargetingKeys?, flintWinAd: Ad? = null, isLimitedAdTrackingEnabledValue: String? = null): Map<String, Any?> {
        // Starts from a copy of the ad unit's kvs, so the unit's map is left untouched. Any key
        // set below overwrites a kvs entry of the same name.
        val adTargetingKeys: MutableMap<String, Any?> = adUnit?.kvs?.toMutableMap<String, Any?>() ?: mutableMapOf()

        adTargetingKeys["ngl"] = if (isScrolling) "1" else "0"
        isLimitedAdTrackingEnabledValue?.let {
            adTargetingKeys["limit_ad_tracking"] = it
        }
        adTargetingKeys["ad_position"] = adPosition
        // Video needs ads enabled, a player able to show video and the caller allowing a video
        // slot; the result drives both autoplay_video_ok and whether a VAST bid sets FLCPM.
        val canShowVideo = !FlipboardManager.instance.areAdsDisabled() && VideoPlayerHelper.canShowVideo() && canPlaceVideoAd
        adTargetingKeys["autoplay_video_ok"] = if (canShowVideo) "1" else "0"

        flintWinAd?.let { ad ->
            ad.flcpm?.let {
                AdRuntime.log.d("flint header bidding: flcpm $it ad_type ${ad.ad_type} sub_type ${ad.sub_type} ")

                val vastAd = ad.isVast()
                // Non-VAST bids always set FLCPM, VAST bids only when video can show. E.g. a VAST
                // bid with canShowVideo false adds no FLCPM, while flint_bidder and flint_ad_id
                // are still added. A DfpUnitOverride value replaces the bid's flcpm.
                if (!vastAd || canShowVideo) {
                    val flcpm = DfpUnitOverride.getFlcpmOverride() ?: it
                    adTargetingKeys["FLCPM"] = flcpm
                }
            }
            ad.flint_bidder?.let { adTargetingKeys["flint_bidder"] = it }
            ad.flint_ad_id?.let { adTargetingKeys["flint_ad_id"] = it }
        }

        // brand safety tags
        if (shouldEnableBrandSafety(fromBriefing)) {
            adTargetingKeys["brand_safety"] = "1"
        }
        brandSafetyTargetingKeys?.run {
            if (tags.isNotEmpty()) {
                adTargetingKeys["brand_safety_tags"] = tags
            }
            if (keywords.isNotEmpty()) {
                adTargetingKeys["keywords"] = keywords
            }
            if (adjacentTopics.isNotEmpty()) {
                adTargetingKeys["adjacent_topics"] = adjacentTopics
            }
            if (contentUrls.isNotEmpty()) {
                adTargetingKeys["content_urls"] = contentUrls
            }
            firstContentUrl?.let { url ->
                adTargetingKeys["turl"] = url
            }
            isFirstUrlClean?.let { isClean ->
                adTargetingKeys["isFirstAdjacentItemClean"] = if (isClean) "1" else "0"
            }
        }

        // network connection type
        val netManager = FlipboardManager.instance.networkManager
        // Values are strings, ints or collections; toQueryString joins collection values with
        // commas.
        adTargetingKeys["connection"] = netManager.connectionType()

        // Experiments
        adTargetingKeys["experiments"] = ExperimentsManager.getExperimentGroupList()

        // bundle status
        if (DisplayUtils.isBundledBuild(FlipboardManager.instance.context)) {
            adTargetingKeys["bundle_status"] = "1"
        }
        // Read from the no-backup preferences; the promotion key is added only when an id was
        // stored.
        val installationPromotionId = PreferencesStore.getNoBackupPreferences().getString("install_promotion_id", null)

        installationPromotionId?.let { adTargetingKeys["promotion"] = it }

        // CCPA (US privacy)
        ConsentManager.ccpaConsent?.let {
            adTargetingKeys["us_privacy"] = it
        }

        // The has_* flags are sent as "0"/"1" strings, not booleans.
        adTargetingKeys["has_location"] = if (LocationTopics.lastLocation == null) "0" else "1"
        adTargetingKeys["has_email"] = if (FlipboardManager.instance.currentUser.hasEmail()) "1" else "0"
        adTargetingKeys["has_verified_email"] = if (FlipboardManager.instance.currentUser.hasConfirmedEmail()) "1" else "0"

        return adTargetingKeys
    }

    /**
     * True only on a non-tablet device, outside briefing, with a default locale of US language and
     * US country, and when the feature flag's minimum version passes. E.g. an en_GB locale always
     * gives false.
     */
    @JvmStatic
    fun shouldEnableBrandSafety(fromBriefing: Boolean = false) =
            (!FlipboardManager.instance.isTablet && !fromBriefing
                    && Locale.getDefault().language == Locale.US.language
                    && Locale.getDefault().country == Locale.US.country) // brand safety only in the US
                    && isAdBrandSafetyVersionSupported(FeatureFlags.getAdBrandSafetyMinAppVersion(), fromBriefing)

    @JvmStatic
    @Synchronized
    fun trackPause(adTrackingValues: AdMetricValues?, ad: Ad?, videoTrackingMetrics: List<Tracking>?, adVisuallyVisible: Boolean) {
        // Sends the pause metric, then the pause URLs of the first Tracking entry that has any.
        AdRuntime.trackEvent(adTrackingValues?.pause, ad, true, true)

        val urls = videoTrackingMetrics?.firstOrNull { it.pause != null }?.pause

        reportTrackingUrls(urls)
    }

    /**
     * Calls the appropriate metric moments event function given the percentage of the video that has been played.
     * Should be called with percent ranging linearly from 0 to 100.
     */
    /**
     * Reports how far a storyboard's video has played ([duration] percent): each quartile reached,
     * once ([firedFlags]), to [metricValues]; at its start the impression URLs of its [vast] too.
     */
    @Suppress("UNUSED_PARAMETER")
    fun trackVideoPlayback(duration: Int, metricValues: AdMetricValues?, vast: Vast?, firedFlags: BooleanArray, isAutoplay: Boolean, isMuted: Boolean) {
        // Reads the start flag before and after, so impression URLs go out only on the call that
        // first marks the start. E.g. duration 0 flips flags[0] and sends them, and a later call
        // at 30 does not. With null metricValues no flag is set, so impressions are never sent.
        val started = firedFlags[0]
        trackPlaybackPercent(percent = duration, adTrackingValues = metricValues, videoTrackingMetrics = null,
            firedQuartileMetrics = firedFlags, adVisuallyVisible = true, isMuted = isMuted)
        if (!started && firedFlags[0]) {
            vast?.ad?.impression?.let { AdRuntime.sendUrls(it) }
        }
    }

    @JvmStatic
    fun trackPlaybackPosition(feedItem: FeedItem?, percent: Int, adTrackingValues: AdMetricValues?, adPlaybackListener: AdPlaybackListener?, position: Float, context: Context?, videoTrackingMetrics: List<Tracking>?, firedQuartileMetrics: BooleanArray, adVisuallyVisible: Boolean, isMuted: Boolean) {
        // Forwards every argument, leaving isPersistentVideo at its default of false.
        trackPlaybackPercent(feedItem, percent, adTrackingValues, adPlaybackListener, position, context, videoTrackingMetrics, firedQuartileMetrics, adVisuallyVisible, isMuted)
    }

    @JvmStatic
    @Synchronized fun trackPlaybackPercent(
        feedItem: FeedItem? = null,
        percent: Int,
        adTrackingValues: AdMetricValues?,
        adPlaybackListener: AdPlaybackListener? = null,
        position: Float = 0.0f,
        context: Context? = null,
        videoTrackingMetrics: List<Tracking>?,
        firedQuartileMetrics: BooleanArray,
        adVisuallyVisible: Boolean,
        isMuted: Boolean,
        isPersistentVideo: Boolean = false
    ) {
        // percent / 25 gives the highest quartile reached. Events are walked downward and stop at
        // the first one already fired, so skipped quartiles are caught up. E.g. percent 60 with
        // only 0 fired fires 2 then 1. firedQuartileMetrics needs at least 5 slots for percent
        // 100.
        val analytics = FlipboardManager.instance.firebaseAnalytics
        if (percent in 0..100) {
            val events: IntProgression = percent / 25 downTo 0
            for (event in events.takeWhile { !firedQuartileMetrics[it] }) {
                // With no metric values nothing is marked, so a later call retries these
                // quartiles.
                if (adTrackingValues == null) {
                    continue
                }
                // The flag is set before the URLs are sent. With null videoTrackingMetrics, only
                // the metric event fires: no URLs, listener callbacks or analytics, and the
                // quartile never fires again.
                firedQuartileMetrics[event] = true
                AdRuntime.trackEvent(adTrackingValues.getImpressionForPosition(event), null, true, false)

                if (videoTrackingMetrics == null) {
                    continue
                }
                when (event) {
                    0 -> {
                        reportTrackingUrls(videoTrackingMetrics.firstOrNull { it.start != null }?.start)

                        //also call the vast playback listener
                        val pixelScale = if (context != null) AdViewport.getScreenScale(context) else 0.0f
                        // Listener callbacks are posted to the main thread, while tracking calls
                        // run on the caller's thread under the lock.
                        FlipboardManager.instance.runOnMainFunction {
                            adPlaybackListener?.onStart(position, pixelScale)
                        }

                        // For flint ads, the ad's own impression URLs and the item's VAST
                        // impression URLs are merged into one list for a single trackImpression
                        // call.
                        feedItem?.let { feedItemNonNull ->
                            feedItemNonNull.flintAd?.let { ad ->
                                val impressionUrls: MutableList<String> = ArrayList()
                                ad.impression_tracking_urls?.let { impressionUrls.addAll(it) }
                                feedItemNonNull.vast?.ad?.impression?.let { impressionUrls.addAll(it) }
                                AdRuntime.trackImpression(
                                    ad.getImpressionValue(),
                                    AdRuntime.ImpressionEvent.IMPRESSION,
                                    impressionUrls,
                                    ad,
                                    null
                                )

                                FlipboardManager.instance.runOnMainFunction { adPlaybackListener?.onImpression() }
                            }
                        }

                        if (isPersistentVideo) { analytics.logEvent("see_persistent_video_ad", null) }
                        analytics.logEvent("playback_percent_0", null)
                    }
                    1 -> {
                        reportTrackingUrls(videoTrackingMetrics.firstOrNull { it.firstQuartile != null }?.firstQuartile)

                        //also call the vast playback listener
                        FlipboardManager.instance.runOnMainFunction {
                            adPlaybackListener?.onFirstQuartile()
                        }

                        analytics.logEvent("playback_percent_25", null)
                    }
                    2 -> {
                        reportTrackingUrls(videoTrackingMetrics.firstOrNull { it.midpoint != null }?.midpoint)

                        //also call the vast playback listener
                        FlipboardManager.instance.runOnMainFunction {
                            adPlaybackListener?.onMidpoint()
                        }

                        analytics.logEvent("playback_percent_50", null)
                    }
                    3 -> {
                        reportTrackingUrls(videoTrackingMetrics.firstOrNull { it.thirdQuartile != null }?.thirdQuartile)

                        //also call the vast playback listener
                        FlipboardManager.instance.runOnMainFunction {
                            adPlaybackListener?.onThirdQuartile()
                        }

                        analytics.logEvent("playback_percent_75", null)
                    }
                    4 -> {
                        reportTrackingUrls(videoTrackingMetrics.firstOrNull { it.complete != null }?.complete)

                        //also call the vast playback listener
                        FlipboardManager.instance.runOnMainFunction {
                            adPlaybackListener?.onComplete()
                        }

                        analytics.logEvent("playback_percent_100", null)

                        if (isPersistentVideo) { analytics.logEvent("persistent_video_ad_completed", null) }
                    }
                }
            }
        } else {
            // Out-of-range values fire nothing and are only recorded as non-fatal.
            CrashReporter.reportNonFatal(IllegalStateException("Position percentage is wrong $percent"))
        }
    }

    @JvmStatic
    @Synchronized
    fun trackRewind(adTrackingValues: AdMetricValues?, ad: Ad?, adVisuallyVisible: Boolean) {
        // Sends only the rewind metric; no Tracking URLs are involved.
        AdRuntime.trackEvent(adTrackingValues?.rewind, ad, true, true)
    }

    /**
     * @param adPlaybackListener listens to video data, optional.
     */
    @Synchronized
    fun trackExpand(adTrackingValues: AdMetricValues?, ad: Ad?, adPlaybackListener: AdPlaybackListener? = null, videoTrackingMetrics: List<Tracking>? = null, adVisuallyVisible: Boolean) {
        // Unlike the playback callbacks, onExpand runs directly on the caller's thread.
        AdRuntime.trackEvent(adTrackingValues?.tap_to_expand, ad, true, true)

        //call the vast listener
        adPlaybackListener?.onExpand()

        val urls = videoTrackingMetrics?.firstOrNull { it.fullscreen != null }?.fullscreen
        reportTrackingUrls(urls)
    }

    fun isAdBrandSafetyVersionSupported(checkVersion: String?, fromBriefing: Boolean): Boolean {
        // A missing flag version always disables brand safety.
        if (checkVersion == null) return false

        // Briefing checks against a different fixed minimum; both strings are handed to
        // VersionUtils.isAtLeast.
        val minimumExpectedVersion = if (fromBriefing) "3.4.4" else "4.3.24"

        return VersionUtils.isAtLeast(minimumExpectedVersion, checkVersion)
    }

    /**
     * Each entry becomes key=value using toString text, with collections comma-joined. E.g.
     * {"ngl":"1","experiments":[a,b]} gives "ngl=1&experiments=a,b", and a null value is written
     * as "null".
     */
    fun Map<String, Any?>.toQueryString(): String =
        entries.joinToString("&") { (key, value) ->
            if (value is Collection<*>) {
                "$key=${value.joinToString(",")}"
            } else {
                "$key=$value"
            }
        }

    fun getLimitAdTracking(context: Context): Observable<Boolean> {
        // The lookup runs inside map, so it runs on the subscriber's thread.
        // AdvertisingIdClient.getAdvertisingIdInfo blocks, so subscribe off the main thread. Any
        // exception counts as a failure and yields false for that call.
        return Observable.just(limitAdTrackingCache).map {
            if (!it.isPresent && retryCount < 3) {
                try {
                    limitAdTrackingCache = Optional.of(AdvertisingIdClient.getAdvertisingIdInfo(context).isLimitAdTrackingEnabled)
                    return@map limitAdTrackingCache.get()
                } catch (e: Exception) {
                    retryCount += 1
                    MAIN.d("Play Services not available")
                    limitAdTrackingCache = Optional.empty()
                    return@map false
                }
            } else {
                // Returns the cached answer, or false once three lookups have failed.
                return@map it.orElse(false)
            }
        }
    }

    fun isAdReportButtonEnabled(): Boolean {
        return !ConfigSettingsLoader.getConfig().disableAdReportButton
    }

    fun showAdReportDialog(activity: FlipboardActivity, section: Section?, ad: FeedItem, contentView: View) {
        // The exit event is built up front and submitted from the dismiss listener. It carries the
        // ad's queryId when there is one.
        val exitEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.general).apply {
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.report_ad)
            ad.adHolder?.ad?.queryId?.let { set(UsageEvent.CommonEventData.item_id, it) }
        }

        var typeSelected = false
        val actionSheet = ActionSheet.create(activity)
        actionSheet.addHeaderRes(R.string.ad_reporting_title)

        // asks for confirmation before reporting the ad with the chosen reason
        val showConfirm: (ReportReason) -> Unit = {
            MaterialAlertDialogBuilder(activity).withTitle(R.string.ad_reporting_confirm_alert_title)
                .setNegativeButton(R.string.cancel_button) { _, _ ->
                    actionSheet.dismiss()
                }.setPositiveButton(R.string.flag_inappropriate) { _, _ ->
                    reportAdFeedback(activity, section, ad, it, contentView)
                    exitEvent.set(UsageEvent.CommonEventData.method, it.name)
                    typeSelected = true
                    actionSheet.dismiss()
                }.show()
        }

        actionSheet.addActionFromRes(R.string.ad_reporting_deceptive) {
            showConfirm(ReportReason.deceptive)
        }
        actionSheet.addActionFromRes(R.string.ad_reporting_broken) {
             showConfirm(ReportReason.broken)
        }
        actionSheet.addActionFromRes(R.string.ad_reporting_irrelevant) {
            showConfirm(ReportReason.irrelevant)
        }
        actionSheet.addActionFromRes(R.string.ad_reporting_inappropriate) {
            showConfirm(ReportReason.inappropriate)
        }
        actionSheet.addActionFromRes(R.string.ad_reporting_scam) {
            // The scam option reports as ReportReason.fake.
            showConfirm(ReportReason.fake)
        }

        actionSheet.setOnDismissListener {
            // Every dismissal submits the exit event, including cancel in the confirm dialog.
            // Success is 1 only if a reason was confirmed.
            exitEvent.set(UsageEvent.CommonEventData.success, if (typeSelected) 1 else 0)
            exitEvent.submit()
        }
        actionSheet.show()

        // The enter event is submitted after the sheet is shown, with the same type and item id as
        // the exit event.
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general).apply {
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.report_ad)
            ad.adHolder?.ad?.queryId?.let { set(UsageEvent.CommonEventData.item_id, it) }
        }.submit()
    }
}
