/*
 * Loads Google Ad Manager (DFP) ads for a feed slot and delivers each result as an AdHolder on an
 * RxJava Observable. The public entry points wrap each candidate Ad in buildAdObservable, which
 * reads the advertising id on the IO scheduler and then hands it to AdLoadPipeline. AdLoadPipeline
 * chooses between a banner-only request (handleDfpMraidAd), a unified request (loadUnifiedDfpAd),
 * or emitting an ad that needs no request. A unified request registers a native handler, several
 * custom-format handlers and an optional banner handler on one AdLoader.Builder. Each handler
 * finishes the same serialized PublishSubject, and a configured timeout bounds the wait. The
 * promoted collection and storyboard handlers first fetch content from AdService and emit only
 * once that content arrives.
 */
package ads

import app.boards.AdHelper
import app.boards.BrandSafetyTargetingKeys
import flipboard.service.AdManager
import app.consent2.ConsentManager
import app.query.AdQueryConfig
import app.rx.LoggingDisposableObserver
import app.rx.ValueHolder
import app.util2.observeOnComputation
import app.util2.observeOnDefault
import app.util2.observeOnIo
import app.util2.subscribeOnIo
import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.formats.AdManagerAdViewOptions
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.gui.section.item.AdItemView
import flipboard.model.Ad
import flipboard.model.DfpAdSize
import flipboard.model.FeedItem
import flipboard.model.FeedItemRenderHints
import flipboard.model.Image
import flipboard.service.AdRuntime
import flipboard.service.AdRuntime.AdHolder
import flipboard.service.AdService
import flipboard.service.FlipboardManager
import flipboard.service.ConfigSettingsLoader
import flipboard.service.DfpUnitOverride
import flipboard.service.FeatureFlags
import flipboard.service.Section
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

object DfpNativeAdLoader {

    @JvmStatic
    fun loadUnifiedDfpAd(
        adHolder: AdHolder,
        section: Section?,
        fromBriefing: Boolean,
        pageWidthDp: Int,
        pageHeightDp: Int,
        neighboringUrls: List<String>,
        supportedAdSizes: List<DfpAdSize>? = null,
        targetingKeyValues: Map<String, Any>? = null,
        enablePromotedCollection: Boolean = false,
        flintWinAd: Ad? = null,
        canOverrideDfpUnitId: Boolean = true,
    ): Observable<AdHolder> {

        // Picks the native min-version setting for the briefing or feed context and asks AdHelper
        // whether this app version meets it. Despite the name, it gates the whole unified native
        // request, not a specific format.
        fun shouldUseFullScreenAppOpenAd(): Boolean =
            (if (fromBriefing) ConfigSettingsLoader.getConfig().DFPMinAppVersionNativeBriefing
            else ConfigSettingsLoader.getConfig().DFPMinAppVersionNative)
                .let { AdHelper.isAdBrandSafetyVersionSupported(it, fromBriefing) }

        // When the native version gate fails, the unified loader is skipped and the banner-only
        // path runs instead. That path ignores pageWidthDp, pageHeightDp, enablePromotedCollection
        // and flintWinAd.
        if (!shouldUseFullScreenAppOpenAd()) {
            return handleDfpMraidAd(
                adHolder, section, fromBriefing, neighboringUrls,
                supportedAdSizes, targetingKeyValues
            )
        }

        AdRuntime.log.takeIf { it.isEnabled }?.d("[ Loading DFP ad using native + banner unified request ... ]")
        // Several handlers can complete this subject, and the promoted-content fetches finish on
        // IO threads, so serializing keeps concurrent onNext, onComplete and onError calls
        // ordered. A PublishSubject only delivers to subscribers present at emission time, so the
        // caller must subscribe before the SDK calls back.
        val result = PublishSubject.create<AdHolder>().toSerialized()
        // The override must be applied before the builder reads dfp_unit_id below. AdLoadPipeline
        // sets canOverrideDfpUnitId only when the section's unit id is in use.
        if (canOverrideDfpUnitId)
            DfpUnitOverride.findOverrideUnitId()?.let { adHolder.ad.item.dfp_unit_id = it }

        AdRuntime.log.takeIf { it.isEnabled }?.d(
            "DFP request info: Unit ID: ${adHolder.ad.item.dfp_unit_id}, " +
                "Banner ad sizes: ${supportedAdSizes?.joinToString { "${it.width}x${it.height}" }}"
        )
        // dfp_unit_id is dereferenced with !!, so a null unit id at this point throws instead of
        // producing an Observable.
        val adLoaderBuilder = AdLoader
            .Builder(FlipboardManager.instance.context, adHolder.ad.item.dfp_unit_id!!)
            .withNativeAdOptions(createNativeAdOptions())
        // The unified native format is always registered. Each custom format below is added only
        // when its own min-version setting passes, so the set of formats the server may return
        // depends on config.
        addNativeAd(adLoaderBuilder, adHolder, result)

        if (AdHelper.isAdBrandSafetyVersionSupported(
                if (fromBriefing) ConfigSettingsLoader.getConfig().DFPMinAppVersionNativeCustomTemplateBriefing
                else ConfigSettingsLoader.getConfig().DFPMinAppVersionNativeCustomTemplate, fromBriefing
            )
        ) addCustomTemplate(adLoaderBuilder, adHolder, result)

        if (AdHelper.isAdBrandSafetyVersionSupported(
                if (fromBriefing) ConfigSettingsLoader.getConfig().DFPMinAppVersionLegacyVideoCustomTemplateBriefing
                else ConfigSettingsLoader.getConfig().DFPMinAppVersionLegacyVideoCustomTemplate, fromBriefing
            )
        ) addLegacyVideoTemplate(adLoaderBuilder, adHolder, result)

        // The promoted storyboard gate always passes false for the briefing flag, whatever
        // fromBriefing is.
        if (AdHelper.isAdBrandSafetyVersionSupported(
                ConfigSettingsLoader.getConfig().DFPMinAppVersionPromotedStoryboardCustomTemplate, false
            )
        ) addPromotedStoryboard(adLoaderBuilder, adHolder, result, pageWidthDp, pageHeightDp)

        val dfpMinVersionPromotedCollection = ConfigSettingsLoader.getConfig().DFPMinAppVersionPromotedCollectionCustomTemplate
        if (enablePromotedCollection && AdHelper.isAdBrandSafetyVersionSupported(dfpMinVersionPromotedCollection, fromBriefing)) {
            // A promoted collection needs both the caller's opt-in and the version gate.
            // AdLoadPipeline opts in only on the dfp_redirect path, where it forwards
            // adQueryConfig.isAdVideoEnabled.
            addPromotedCollection(adLoaderBuilder, adHolder, result, pageWidthDp, pageHeightDp)
        }

        // The FSA template is only requested when a 1x1 size is among the supported sizes
        val dfpMinVersionFsaTemplate = ConfigSettingsLoader.getConfig().DFPMinAppVersionFSACustomTemplate
        if (supportedAdSizes?.any { it.width == 1 && it.height == 1 } == true &&
            AdHelper.isAdBrandSafetyVersionSupported(dfpMinVersionFsaTemplate, fromBriefing)
        ) {
            // The FSA handler reuses adHolder and turns its item into a 1x1 mraid item, instead of
            // building a native wrapper.
            addFsaTemplate(adLoaderBuilder, adHolder, result)
        }

        // The header bidding format is registered only when a competing ad was passed in. Its
        // handler emits a new AdHolder around flintWinAd, not the adHolder given here.
        flintWinAd?.let { addHeaderBiddingTemplate(adLoaderBuilder, result, it) }

        // A banner is requested only when sizes are given. AdLoadPipeline passes null for the
        // native-adx case, so that path can never return a banner.
        supportedAdSizes?.let {
            addBannerAdView(adLoaderBuilder, it, adHolder, section, result, fromBriefing)
        }

        // Loading time is added with += rather than assigned, so any TAM fetch time already
        // recorded on the same Ad is kept and the totals accumulate.
        val startTime = System.currentTimeMillis()
        adLoaderBuilder.withAdListener(object : AdListener() {
            override fun onAdLoaded() {
                val loadingTime = System.currentTimeMillis() - startTime
                adHolder.ad.loadingTime += loadingTime
                // Whichever format wins, a present flintWinAd gets the same elapsed time added and
                // is attached to adHolder.flintAd.
                flintWinAd?.let { flintAd ->
                    flintAd.loadingTime += loadingTime
                    adHolder.flintAd = flintAd
                }
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                val errorCode = loadAdError.code
                AdRuntime.log.takeIf { it.isEnabled }
                    ?.d("DFP ad request failed to load, error code ($errorCode)")
                adHolder.ad.loadingTime += System.currentTimeMillis() - startTime

                // Without a subscriber the failure is dropped, and the subject stays open until
                // the timeout below ends it.
                if (result.hasObservers()) {
                    // With a competing ad available, a GAM failure becomes a success carrying that
                    // ad instead. For a no-fill with flcpm 2.5, impressionReason becomes
                    // "GAM_nofill_2.5". The return leaves onAdFailedToLoad so no error follows.
                    flintWinAd?.let { flintAd ->
                        AdRuntime.log.takeIf { it.isEnabled }?.d("We serve Flint ad instead")
                        val flintHolder = AdHolder(flintAd)
                        prepareAdItem(flintHolder)
                        if (errorCode == AdRequest.ERROR_CODE_NO_FILL)
                            flintAd.impressionReason = "GAM_nofill_${flintAd.flcpm}"
                        result.onNext(flintHolder)
                        result.onComplete()
                        return
                    }

                    if (result.hasObservers())
                        // The IOException carries the SDK error code so that logs downstream can
                        // tell a no-fill from a network failure.
                        result.onError(IOException("DFP ad request failed to load, error code ($errorCode)"))
                }
            }

            override fun onAdOpened() {
                // Ad opened is used as the click signal, and the Ad's own click_tracking_urls are
                // sent with the Ad.
                adHolder.ad.let {
                    AdRuntime.trackClickUrls(it.click_tracking_urls, it)
                }
            }

            override fun onAdImpression() {}
        }).build()
        // No content URL is ever passed from this loader. Targeting and the neighbouring URLs are
        // carried by the request that buildAdRequest builds.
        adLoaderBuilder.build().loadAd(buildAdRequest(null, neighboringUrls, targetingKeyValues))

        val durationSeconds = ConfigSettingsLoader.getConfig().dfpMraidAdsTimeoutSeconds
        // If nothing is emitted within dfpMraidAdsTimeoutSeconds (for example 5), the stream fails
        // with TimeoutException. doOnError only reports that timeout and still lets the error
        // reach the subscriber, so fallbacks such as onErrorResumeNext can react.
        return result.timeout(durationSeconds.toLong(), TimeUnit.SECONDS)
            .doOnError { error ->
                if (error is TimeoutException) {
                    CrashReporter.reportNonFatal(
                        error,
                        "DFP request timed out after $durationSeconds seconds"
                    )
                }
            }
    }

    /**
     * Requests a single AdManagerAdView banner in any of the supported sizes and emits adHolder
     * once it loads. Unlike the unified path, it always applies the DfpUnitOverride.
     */
    @JvmStatic
    fun handleDfpMraidAd(
        adHolder: AdHolder,
        section: Section?,
        fromBriefing: Boolean,
        neighboringUrls: List<String>,
        supportedAdSizes: List<DfpAdSize>?,
        targetingKeyValues: Map<String, Any>?,
    ): Observable<AdHolder> {
        TraceMarker.mark("NativeAdHelper:handleDfpMraidAd")
        AdRuntime.log.takeIf { it.isEnabled }?.d("[ Loading DFP banner ad... ]")
        DfpUnitOverride.findOverrideUnitId()?.let { adHolder.ad.item.dfp_unit_id = it }
        AdRuntime.log.takeIf { it.isEnabled }?.d(
            "DFP request info: Unit ID: ${adHolder.ad.item.dfp_unit_id}, " +
                "Banner ad sizes: ${supportedAdSizes?.joinToString { "${it.width}x${it.height}" }}"
        )
        val result = PublishSubject.create<AdHolder>().toSerialized()
        // A null or empty size list means there is nothing to request. The problem is reported as
        // non-fatal and no banner load starts.
        if (supportedAdSizes.isNullOrEmpty()) {
            IllegalStateException("device is not big enough to render any of our supported DFP banner ad size or this version is not supported").also {
                CrashReporter.reportNonFatal(it)
                if (result.hasObservers()) result.onError(it)
            }
        } else {
            // The unit id is assigned only when non-null. All sizes are offered at once, and the
            // SDK picks the one served, which onAdLoaded reads back.
            val publisherAdView = AdManagerAdView(FlipboardManager.instance.context).apply {
                adHolder.ad.item.dfp_unit_id?.let { adUnitId = it }
                supportedAdSizes.map { adSize -> AdSize(adSize.width, adSize.height) }.let { adSizes ->
                    setAdSizes(*adSizes.toTypedArray())
                }
            }
            val startTime = System.currentTimeMillis()
            publisherAdView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    AdRuntime.log.takeIf { it.isEnabled }
                        ?.d("DFP banner ad loaded, ad size: ${publisherAdView.adSize}")
                    // Load time is measured from just before the listener is set until the SDK
                    // callback.
                    adHolder.ad.loadingTime += System.currentTimeMillis() - startTime
                    adHolder.ad.mediationAdapterClassName =
                        publisherAdView.responseInfo?.mediationAdapterClassName ?: ""
                    // The list of offered sizes is replaced by the single size actually served,
                    // for example [300x250, 300x600] becomes [300x250]. A missing adSize is stored
                    // as 0x0.
                    adHolder.ad.item.dfp_ad_sizes = listOf(
                        DfpAdSize(
                            publisherAdView.adSize?.width ?: 0,
                            publisherAdView.adSize?.height ?: 0
                        )
                    )
                    adHolder.ad.ad_type = "standard"
                    // The type is set before prepareAdItem runs, because prepareAdItem decides by
                    // the item's flags whether to wrap it.
                    adHolder.ad.item.type = "mraid-adx"
                    // The loaded banner view is handed to a fresh AdItemView, which binds the ad's
                    // item, so the emitted holder already carries a ready view.
                    adHolder.adItemView = AdItemView(FlipboardManager.instance.context).apply {
                        this.fromBriefing = fromBriefing
                        this.publisherAdView = publisherAdView
                        bindFeedItem(null, section, adHolder.ad.item)
                    }
                    prepareAdItem(adHolder)
                    result.onNext(adHolder)
                    result.onComplete()
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    val errorCode = loadAdError.code
                    AdRuntime.log.takeIf { it.isEnabled }?.d("DFP banner ad failed to load ($errorCode)")
                    adHolder.ad.loadingTime += System.currentTimeMillis() - startTime
                    // As in the unified path, failures reach only current subscribers. Otherwise
                    // the timeout ends the stream.
                    if (result.hasObservers()) result.onError(IOException("DFP Ad failed to load, error code $errorCode"))
                }

                override fun onAdOpened() {
                    super.onAdOpened()
                    // Click trackers here come from the item's clickTrackingUrls together with its
                    // flintAd, not from the Ad itself.
                    adHolder.ad.item?.let { AdRuntime.trackClickUrls(it.clickTrackingUrls, it.flintAd) }
                }
            }
            publisherAdView.loadAd(buildAdRequest(null, neighboringUrls, targetingKeyValues))
        }

        val durationSeconds = ConfigSettingsLoader.getConfig().dfpMraidAdsTimeoutSeconds
        // Same timeout contract as loadUnifiedDfpAd: a TimeoutException is reported and then
        // passed on.
        return result.timeout(durationSeconds.toLong(), TimeUnit.SECONDS).doOnError { error ->
            if (error is TimeoutException)
                CrashReporter.reportNonFatal(error, "DFP request timed out after $durationSeconds seconds")
        }
    }

    /**
     * Builds the Ad Manager request from the targeting map. A Collection value becomes a
     * multi-value key of strings, and any other value uses toString. For example, {"pos": 3, "kw":
     * ["a", "b"]} becomes pos="3" and kw=["a","b"]. A null map adds no targeting.
     */
    fun buildAdRequest(
        contentUrl: String?,
        neighboringContentUrls: List<String>?,
        targetingKeyValues: Map<String, Any>?,
    ): AdManagerAdRequest {
        val adManagerRequest = AdManagerAdRequest.Builder()
        val keywords = targetingKeyValues ?: emptyMap()
        keywords.forEach { (keyword, value) ->
            if (value is Collection<*>) adManagerRequest.addCustomTargeting(
                keyword,
                value.map { it.toString() })
            else adManagerRequest.addCustomTargeting(keyword, value.toString())
        }
        (keywords["udid"] as? String)?.let { adManagerRequest.setPublisherProvidedId(it) }
        AdRuntime.log.takeIf { it.isEnabled }?.d("DFP request info: Targeting key/values: " + keywords.entries.joinToString { "${it.key}=${it.value}" })
        AdRuntime.log.debug("[GAM Request] Content URL: $contentUrl")
        contentUrl?.let { adManagerRequest.setContentUrl(it) }
        AdRuntime.log.debug("[GAM Request] Neighboring content URLs: ${neighboringContentUrls?.joinToString()}")
        neighboringContentUrls?.let { adManagerRequest.setNeighboringContentUrls(it) }
        return adManagerRequest.build()
    }

    /**
     * Wraps a bare unit id in a synthetic native dfp_redirect Ad and runs it through the normal
     * pipeline. useSectionUnitUId is false so the given unit id is kept, and TAM and header
     * bidding are off.
     */
    fun loadDfpRedirectAd(
        section: Section?,
        dfpUnitId: String,
        pageWidthDp: Int,
        pageHeightDp: Int,
    ): Observable<AdHolder> {

        val ad = Ad().apply {
            ad_type = "native"
            sub_type = "dfp_redirect"
            item = FeedItem("dfp-redirect").apply {
                dfp_unit_id = dfpUnitId
            }
        }

        return buildAdObservable(
            ad,
            pageWidthDp,
            pageHeightDp,
            fromBriefing = false,
            canPlaceVideoAd = true,
            isScrolling = false,
            neighboringUrls = emptyList(),
            section = section,
            useSectionUnitUId = false,
            enableAmazonTam = false,
            adPosition = -1,
            flintWinAd = null
        )
    }


    @JvmStatic
    fun loadFirstDfpRedirectAd(
        ads: List<Ad>,
        pageWidthDp: Int,
        pageHeightDp: Int,
        fromBriefing: Boolean,
        canPlaceVideoAd: Boolean,
        isScrolling: Boolean,
        adQueryConfig: AdQueryConfig,
        neighboringUrls: List<String>,
        section: Section?,
        adPosition: Int,
        brandSafetyTargetingKeys: BrandSafetyTargetingKeys?,
    ): Observable<AdHolder> {

        // When no dfp_redirect entry exists, a placeholder Ad of type "no-ad" goes through the
        // pipeline, and AdLoadPipeline's branches decide its outcome.
        val redirectAd = ads.firstOrNull { it.sub_type == "dfp_redirect" }
            ?: Ad().apply { ad_type = "no-ad" }

        // The first non-redirect ad becomes the competing ad. It is used as a fallback or a header
        // bidding result when GAM does not serve.
        val flintWinAd = ads.firstOrNull { it.sub_type != "dfp_redirect" }

        val enableAmazonTam = shouldUseAmazonTam(fromBriefing)

        val adObservable = buildAdObservable(
            redirectAd,
            pageWidthDp, pageHeightDp,
            fromBriefing, canPlaceVideoAd, isScrolling, adQueryConfig,
            neighboringUrls,
            section,
            enableAmazonTam = enableAmazonTam,
            adPosition = adPosition,
            flintWinAd = flintWinAd,
            brandSafetyTargetingKeys = brandSafetyTargetingKeys
        ).onErrorReturn {
            ads.first().apply {
                ad_type = "no-ad"
            }.let(::AdHolder)
        }

        return adObservable.observeOnDefault()
    }

    @JvmStatic
    fun loadAdsSequentially(
        ads: List<Ad>,
        pageWidthDp: Int,
        pageHeightDp: Int,
        fromBriefing: Boolean,
        canPlaceVideoAd: Boolean,
        isScrolling: Boolean,
        adQueryConfig: AdQueryConfig,
        neighboringUrls: List<String>,
        section: Section? = null,
        adPosition: Int = -1,
        brandSafetyTargetingKeys: BrandSafetyTargetingKeys? = null,
    ): Observable<AdHolder> {

        // Decided once, so every ad in the chain uses the same TAM setting.
        val enableAmazonTam = shouldUseAmazonTam(fromBriefing)

        fun buildAdObservable(ad: Ad) = buildAdObservable(
            ad,
            pageWidthDp,
            pageHeightDp,
            fromBriefing,
            canPlaceVideoAd,
            isScrolling,
            adQueryConfig,
            neighboringUrls,
            section,
            enableAmazonTam = enableAmazonTam,
            adPosition = adPosition,
            brandSafetyTargetingKeys = brandSafetyTargetingKeys
        )

        // ads[0] requires a non-empty list and throws otherwise.
        val observable = buildAdObservable(ads[0])

        // Builds ad0.onErrorResumeNext(ad1).onErrorResumeNext(ad2)... and so on. Each pipeline
        // starts only on subscription, so the next request is sent only after the previous one
        // fails. With 3 ads: ad0 is tried, then ad1, then ad2, then the "no-ad" holder.
        val adObservable = (1 until ads.size)
            .map { ads[it] }
            .fold(observable) { acc, ad ->
                val next = buildAdObservable(ad)
                acc.onErrorResumeNext {
                    next
                }
            }
            .onErrorReturn {
                // The fallback mutates the caller's first Ad to "no-ad" rather than copying it.
                ads.first().apply {
                    ad_type = "no-ad"
                }.let(::AdHolder)
            }

        return adObservable.observeOnDefault()
    }


    /**
     * Defaults differ from the public loaders: the section's GAM unit replaces the item's unit id
     * and TAM is off unless the caller enables it.
     */
    private fun buildAdObservable(
        ad: Ad,
        pageWidth: Int,
        pageHeight: Int,
        fromBriefing: Boolean,
        canPlaceVideoAd: Boolean,
        isScrolling: Boolean,
        adQueryConfig: AdQueryConfig = AdQueryConfig(),
        neighboringUrls: List<String>,
        section: Section? = null,
        useSectionUnitUId: Boolean = true,
        enableAmazonTam: Boolean = false,
        adPosition: Int = -1,
        flintWinAd: Ad? = null,
        brandSafetyTargetingKeys: BrandSafetyTargetingKeys? = null
    ): Observable<AdHolder> {

        // The advertising id lookup is a blocking call that the Play services client rejects on
        // the main thread, so it runs on the IO scheduler. The result, wrapped with a null value on
        // failure, is handed to AdLoadPipeline on the computation scheduler.
        return Observable.just(0)
            .observeOnIo()
            .map(AdvertisingIdFetcher.instance)
            .observeOnComputation()
            .flatMap(
                AdLoadPipeline(
                    ad,
                    adPosition,
                    flintWinAd,
                    section,
                    pageWidth,
                    pageHeight,
                    adQueryConfig,
                    fromBriefing,
                    isScrolling,
                    canPlaceVideoAd,
                    brandSafetyTargetingKeys,
                    neighboringUrls,
                    useSectionUnitUId,
                    enableAmazonTam
                )
            )
    }

    /**
     * TAM is on unless the feature flag for the current context, briefing or feed, disables it.
     */
    private fun shouldUseAmazonTam(fromBriefing: Boolean) =
        if (fromBriefing) !FeatureFlags.get().disableAmazonTAMBriefing else !FeatureFlags.get().disableAmazonTAM

    @JvmStatic
    fun fetchAmazonTargeting(): Observable<Map<String, Any>> {
        // Each subscription sends a fresh Amazon bid request. AdRequestCallback turns the response
        // into one targeting map, or an error.
        return Observable.create { emitter -> requestAmazonBid(emitter) }
    }

    private fun requestAmazonBid(emitter: ObservableEmitter<Map<String, Any>>) {
        DTBAdRequest().apply {
            // The CCPA string is attached as us_privacy only when ConsentManager has one.
            ConsentManager.ccpaConsent?.let { regs ->
                putCustomTarget("us_privacy", regs)
            }
            // Only a single 300x250 slot is bid on, and the slot id is chosen by isAlternateApp.
            // That is why AdLoadPipeline fetches TAM only when 300x250 is among the sizes.
            val adSize = DTBAdSize(
                300,
                250,
                if (FlipboardManager.instance.isAlternateApp) "YOUR_ALTERNATE_APP_SLOT_UUID"
                else "YOUR_DEFAULT_APP_SLOT_UUID"
            )
            setSizes(adSize)
            loadAd(AdRequestCallback(emitter))
        }
    }

    private fun addCustomTemplate(
        adLoaderBuilder: AdLoader.Builder,
        adItem: AdHolder,
        adObservable: Subject<AdHolder>,
    ): AdLoader.Builder {
        // forCustomFormatAd routes a response whose custom format id equals this string to the
        // handler, and the tap callback only logs the click label. The same pattern holds for each
        // add*Template method below.
        val customTemplateId = "11778778"

        return adLoaderBuilder.forCustomFormatAd(
            customTemplateId,
            { onCustomTemplateLoaded(adItem, adObservable, it) },
            ::logCustomTemplateTap
        )
    }

    private fun addLegacyVideoTemplate(
        adLoaderBuilder: AdLoader.Builder,
        adItem: AdHolder,
        adObservable: Subject<AdHolder>,
    ): AdLoader.Builder {
        val customTemplateId = "12231345"

        // The legacy video format uses the capitalised headline template keys through
        // onLegacyVideoLoaded.
        return adLoaderBuilder.forCustomFormatAd(
            customTemplateId,
            { onLegacyVideoLoaded(adItem, adObservable, it) },
            ::logLegacyVideoTap
        )
    }

    private fun addPromotedCollection(
        adLoaderBuilder: AdLoader.Builder,
        adItem: AdHolder,
        adObservable: Subject<AdHolder>,
        pageWidthDp: Int,
        pageHeightDp: Int,
    ): AdLoader.Builder {
        val customTemplateId = "11863184"

        // The page size is passed on to the handler along with the holder.
        return adLoaderBuilder.forCustomFormatAd(
            customTemplateId,
            { onPromotedCollectionLoaded(adObservable, adItem, pageWidthDp, pageHeightDp, it) },
            ::logPromotedCollectionTap
        )
    }

    private fun addHeaderBiddingTemplate(
        adLoaderBuilder: AdLoader.Builder,
        adObservable: Subject<AdHolder>,
        flintWinAd: Ad
    ): AdLoader.Builder {
        val customTemplateId = "11863818"

        // The handler for this format emits the competing ad, not the GAM holder.
        return adLoaderBuilder.forCustomFormatAd(
            customTemplateId,
            { onHeaderBiddingLoaded(flintWinAd, adObservable, it) },
            ::logHeaderBiddingTap
        )
    }

    private fun addFsaTemplate(
        adLoaderBuilder: AdLoader.Builder,
        adItem: AdHolder,
        adObservable: Subject<AdHolder>
    ): AdLoader.Builder {
        val customTemplateId = "11865507"

        // Only registered when a 1x1 size is offered, see loadUnifiedDfpAd.
        return adLoaderBuilder.forCustomFormatAd(
            customTemplateId,
            { onFsaTemplateLoaded(adItem, adObservable, it) },
            ::logFsaTemplateTap
        )
    }

    private fun addPromotedStoryboard(
        adLoaderBuilder: AdLoader.Builder,
        adItem: AdHolder,
        adObservable: Subject<AdHolder>,
        pageWidthDp: Int,
        pageHeightDp: Int,
    ): AdLoader.Builder {
        val customTemplateId = "11917292"

        // Same wiring as the promoted collection, but the handler fetches a storyboard.
        return adLoaderBuilder.forCustomFormatAd(
            customTemplateId,
            { onPromotedStoryboardLoaded(adObservable, adItem, pageWidthDp, pageHeightDp, it) },
            ::logPromotedStoryboardTap
        )
    }

    private fun addNativeAd(
        adLoaderBuilder: AdLoader.Builder,
        selectedAd: AdHolder,
        adObservable: Subject<AdHolder>,
    ): AdLoader.Builder {
        // Every unified native response, video or not, goes to onNativeAdLoaded with the shared
        // holder and subject.
        return adLoaderBuilder.forNativeAd { nativeAd ->
            onNativeAdLoaded(selectedAd, adObservable, nativeAd)
        }
    }

    private fun addBannerAdView(
        adLoaderBuilder: AdLoader.Builder,
        supportedAdSizes: List<DfpAdSize>,
        selectedAd: AdHolder,
        section: Section?,
        adObservable: Subject<AdHolder>,
        fromBriefing: Boolean,
    ): AdLoader.Builder {

        // The banner branch accepts any of the given sizes, converted one to one from DfpAdSize to
        // AdSize. Default view options are applied so the builder accepts the banner format.
        adLoaderBuilder.forAdManagerAdView({ onAdLoaded(selectedAd, adObservable, fromBriefing, section, it) },
            *supportedAdSizes.map { adSize -> AdSize(adSize.width, adSize.height) }.toTypedArray())

        return adLoaderBuilder.withAdManagerAdViewOptions(AdManagerAdViewOptions.Builder().build())
    }

    /**
     * Success handler for the banner part of a unified request, doing the same conversion as
     * handleDfpMraidAd.onAdLoaded. Load time is recorded separately in the builder's AdListener.
     */
    private fun onAdLoaded(
        selectedAd: AdHolder,
        adObservable: Subject<AdHolder>,
        fromBriefing: Boolean,
        section: Section?,
        it: AdManagerAdView
    ) {
        AdRuntime.log.takeIf { it.isEnabled }
            ?.d("DFP unified request banner ad loaded")

        selectedAd.ad.mediationAdapterClassName = it.responseInfo?.mediationAdapterClassName ?: ""
        selectedAd.ad.ad_type = "standard"
        selectedAd.ad.item.type = "mraid-adx"
        selectedAd.ad.item.dfp_ad_sizes =
            listOf(DfpAdSize(it.adSize?.width ?: 0, it.adSize?.height ?: 0))
        selectedAd.adItemView = AdItemView(FlipboardManager.instance.context).apply {
            this.fromBriefing = fromBriefing
            publisherAdView = it
            bindFeedItem(null, section, selectedAd.ad.item)
        }

        prepareAdItem(selectedAd)
        adObservable.onNext(selectedAd)
        adObservable.onComplete()
    }

    /**
     * buildCustomTemplateItem already returns the "native-ad" wrapper, so prepareAdItem is not
     * called here, unlike the banner and FSA handlers.
     */
    private fun onCustomTemplateLoaded(
        selectedAd: AdHolder,
        adObservable: Subject<AdHolder>,
        nativeCustomTemplateAd: NativeCustomFormatAd
    ) {
        AdRuntime.log.takeIf { it.isEnabled }
            ?.d("DFP unified request custom template ad loaded")

        // A "_" or blank LineItemID is stored as null via sanitizeValue.
        val lineItemId = nativeCustomTemplateAd.getText("LineItemID")
            .let { it?.toString()?.run(::sanitizeValue) }

        selectedAd.ad.item = buildCustomTemplateItem(nativeCustomTemplateAd, selectedAd)
        selectedAd.ad.lineItemId = lineItemId

        adObservable.onNext(selectedAd)
        adObservable.onComplete()
    }

    private fun onHeaderBiddingLoaded(
        flintWinAd: Ad,
        adObservable: Subject<AdHolder>,
        nativeCustomTemplateAd: NativeCustomFormatAd
    ) {
        // The log includes the template's "Hide" text only for debugging. Nothing else reads it.
        AdRuntime.log.takeIf { it.isEnabled }
            ?.d(
                "DFP unified request header bidding ad loaded ${
                    nativeCustomTemplateAd.getText(
                        "Hide"
                    )
                }"
            )

        // The GAM custom format is attached to the competing ad's item, and a new holder around
        // that ad is prepared and emitted, so subscribers receive the competing ad.
        flintWinAd.item.dfpNativeCustomTemplateAd = nativeCustomTemplateAd
        AdHolder(flintWinAd).let { adHolder ->
            prepareAdItem(adHolder)
            adObservable.onNext(adHolder)
            adObservable.onComplete()
        }
    }

    private fun onLegacyVideoLoaded(
        selectedAd: AdHolder,
        adObservable: Subject<AdHolder>,
        nativeCustomTemplateAd: NativeCustomFormatAd
    ) {
        AdRuntime.log.takeIf { it.isEnabled }
            ?.d("DFP unified request custom template ad loaded")

        val lineItemId = nativeCustomTemplateAd.getText("LineItemID")
            .let { it?.toString()?.run(::sanitizeValue) }

        // Builds from the capitalised key set ("Headline", "Body", "Calltoaction", "Logo") rather
        // than the lowercase keys used by custom templates.
        selectedAd.ad.item = buildHeadlineTemplateItem(nativeCustomTemplateAd, selectedAd)
        selectedAd.ad.lineItemId = lineItemId

        adObservable.onNext(selectedAd)
        adObservable.onComplete()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun logCustomTemplateTap(nativeCustomTemplateAd: NativeCustomFormatAd, clickLabel: String) {
        AdRuntime.log.takeIf { it.isEnabled }
            ?.d("DFP tap on custom template, label: $clickLabel")
    }

    @Suppress("UNUSED_PARAMETER")
    private fun logHeaderBiddingTap(nativeCustomTemplateAd: NativeCustomFormatAd, clickLabel: String) {
        AdRuntime.log.takeIf { it.isEnabled }
            ?.d("DFP tap on custom template, label: $clickLabel")
    }

    @Suppress("UNUSED_PARAMETER")
    private fun logPromotedCollectionTap(nativeCustomTemplateAd: NativeCustomFormatAd, clickLabel: String) {
        AdRuntime.log.takeIf { it.isEnabled }
            ?.d("DFP tap on custom template, label: $clickLabel")
    }

    @Suppress("UNUSED_PARAMETER")
    private fun logPromotedStoryboardTap(nativeCustomTemplateAd: NativeCustomFormatAd, clickLabel: String) {
        AdRuntime.log.takeIf { it.isEnabled }
            ?.d("DFP tap on custom template, label: $clickLabel")
    }

    @Suppress("UNUSED_PARAMETER")
    private fun logLegacyVideoTap(nativeCustomTemplateAd: NativeCustomFormatAd, clickLabel: String) {
        AdRuntime.log.takeIf { it.isEnabled }
            ?.d("DFP tap on custom template, label: $clickLabel")
    }

    @Suppress("UNUSED_PARAMETER")
    private fun logFsaTemplateTap(nativeCustomTemplateAd: NativeCustomFormatAd, clickLabel: String) {
        AdRuntime.log.takeIf { it.isEnabled }
            ?.d("DFP tap on custom template, label: $clickLabel")
    }

    /**
     * Turns the existing holder into a standard 1x1 mraid ad whose script is the template's text.
     * A missing text field gives the string "null", because a null in a string template prints
     * that way.
     */
    private fun onFsaTemplateLoaded(
        selectedAd: AdHolder,
        adObservable: Subject<AdHolder>,
        nativeCustomTemplateAd: NativeCustomFormatAd
    ) {
        AdRuntime.log.takeIf { it.isEnabled }
            ?.d("DFP unified request FSA custom template ad loaded")

        val lineItemId = nativeCustomTemplateAd.getText("LineItemID")
            .let { it?.toString()?.run(::sanitizeValue) }

        selectedAd.ad.apply {
            ad_type = "standard"
            this.lineItemId = lineItemId
        }

        selectedAd.ad.item.apply {
            dfpNativeCustomTemplateAd = nativeCustomTemplateAd
            script = "${nativeCustomTemplateAd.getText("CeltraTag")}"
            // brandSafetyAd is true only when the field's text is exactly "1".
            brandSafetyAd = nativeCustomTemplateAd.getText("brand_safety")?.toString() == "1"
            type = "mraid"
            size = flipboard.model.ads.AdSize(1, 1)
        }

        // The item keeps its own identity; prepareAdItem decides from its type whether it needs a
        // wrapper before emission.
        prepareAdItem(selectedAd)
        adObservable.onNext(selectedAd)
        adObservable.onComplete()
    }

    /**
     * Reads the collection fields from the template and then fetches the collection from AdService
     * on IO. CollectionAdLoader emits the finished holder, and CollectionErrorForwarder fails the
     * subject when the fetch fails.
     */
    private fun onPromotedCollectionLoaded(
        adObservable: Subject<AdHolder>,
        selectedAd: AdHolder,
        pageWidthDp: Int,
        pageHeightDp: Int,
        nativeCustomTemplateAd: NativeCustomFormatAd
    ) {
        AdRuntime.log.takeIf { it.isEnabled }
            ?.d("DFP promoted collection ad loaded")

        val fsaUnitId = nativeCustomTemplateAd.getText("FSAUnitID")
            .let { it?.toString()?.run(::sanitizeValue) }
        val collectionId = nativeCustomTemplateAd.getText("collection")
            .let { it?.toString()?.run(::sanitizeValue) }
        val lineItemId = nativeCustomTemplateAd.getText("LineItemID")
            .let { it?.toString()?.run(::sanitizeValue) }
        val filter = nativeCustomTemplateAd.getText("Filter")
            .let { it?.toString()?.run(::sanitizeValue) }
        val lang = nativeCustomTemplateAd.getText("Lang")
            .let { it?.toString()?.run(::sanitizeValue) }

        AdRuntime.log.takeIf { it.isEnabled }?.d(
            "Promoted Collection data: $collectionId " +
                "[Line Item ID]: $lineItemId " +
                "[filter]: $filter " +
                "[lang]: $lang",
        )

        // sanitizeValue already maps "_" and blank text to null, so either also fails here.
        if (collectionId == null) {
            adObservable.onError(IllegalStateException("Invalid Promoted collection"))
        } else {
            // The fetch runs on its own subscription, detached from the returned Observable.
            // Disposing the caller's stream does not cancel it, and the outer timeout still
            // applies.
            AdService.fetchPromotedCollection(collectionId, lineItemId, filter, lang)
                .subscribeOnIo()
                .doOnNext(
                    CollectionAdLoader(
                        selectedAd,
                        nativeCustomTemplateAd,
                        lineItemId,
                        fsaUnitId,
                        adObservable,
                        pageWidthDp,
                        pageHeightDp
                    )
                )
                .doOnError(CollectionErrorForwarder(adObservable))
                .subscribe(LoggingDisposableObserver())
        }
    }

    /**
     * Same flow as the promoted collection, for a storyboard identified by the "StoryBoard" text,
     * with fetch failures forwarded by ErrorPropagator.
     */
    private fun onPromotedStoryboardLoaded(
        adObservable: Subject<AdHolder>,
        selectedAd: AdHolder,
        pageWidthDp: Int,
        pageHeightDp: Int,
        nativeCustomTemplateAd: NativeCustomFormatAd
    ) {
        AdRuntime.log.takeIf { it.isEnabled }
            ?.d("DFP promoted storyboard ad loaded")

        // The unit id key here is "FSAUnitsID", while the collection handler reads "FSAUnitID".
        val fsaUnitId = nativeCustomTemplateAd.getText("FSAUnitsID")
            .let { it?.toString()?.run(::sanitizeValue) }
        val storyboardId = nativeCustomTemplateAd.getText("StoryBoard")
            .let { it?.toString()?.run(::sanitizeValue) }
        val lineItemId = nativeCustomTemplateAd.getText("LineItemID")
            .let { it?.toString()?.run(::sanitizeValue) }
        val filter = nativeCustomTemplateAd.getText("Filter")
            .let { it?.toString()?.run(::sanitizeValue) }
        val lang = nativeCustomTemplateAd.getText("Lang")
            .let { it?.toString()?.run(::sanitizeValue) }

        AdRuntime.log.takeIf { it.isEnabled }?.d(
            "Promoted storyboard data: $storyboardId " +
                "[Line Item ID]: $lineItemId " +
                "[filter]: $filter " +
                "[lang]: $lang",
        )

        if (storyboardId == null || storyboardId.isBlank()) {
            adObservable.onError(IllegalStateException("Invalid Promoted storyboard"))
        } else {
            AdService.fetchPromotedStoryboard(storyboardId, lineItemId, filter, lang, 1)
                .subscribeOnIo()
                .doOnNext(
                    StoryboardAdLoader(
                        selectedAd,
                        nativeCustomTemplateAd,
                        lineItemId,
                        fsaUnitId,
                        adObservable,
                        pageWidthDp,
                        pageHeightDp
                    )
                )
                .doOnError(ErrorPropagator(adObservable))
                .subscribe(LoggingDisposableObserver())
        }
    }

    /**
     * Logs whether the media content holds video, records the mediation adapter ("" when none),
     * then replaces the item with a wrapper built from the native ad.
     */
    private fun onNativeAdLoaded(
        selectedAd: AdHolder,
        adObservable: Subject<AdHolder>,
        unifiedNativeAd: NativeAd
    ) {
        AdRuntime.log.takeIf { it.isEnabled }?.d(
            "DFP unified request " + when {
                unifiedNativeAd.mediaContent?.hasVideoContent() == true -> "native video ad"
                else -> "native ad"
            } + " loaded from adapter: ${unifiedNativeAd.responseInfo?.mediationAdapterClassName ?: ""}"
        )

        selectedAd.ad.mediationAdapterClassName =
            unifiedNativeAd.responseInfo?.mediationAdapterClassName ?: ""
        selectedAd.ad.item = buildNativeAdItem(unifiedNativeAd, selectedAd)

        adObservable.onNext(selectedAd)
        adObservable.onComplete()
    }

    /**
     * Returns two nested items: an inner "native-adx" item with the creative's text and images,
     * and an outer "native-ad" item that refers to it. For ad_id 42 the outer id is "ad-42", and
     * the inner id comes from the template's hashCode.
     */
    private fun buildHeadlineTemplateItem(
        nativeCustomTemplateAd: NativeCustomFormatAd,
        selectedAd: AdHolder,
    ): FeedItem {
        return FeedItem().apply {
            id = "synthetic-dfp-native-ad-${nativeCustomTemplateAd.hashCode()}"
            type = "native-adx"
            dfpNativeCustomTemplateAd = nativeCustomTemplateAd

            title = nativeCustomTemplateAd.getText("Headline")?.toString()
                ?.run(::sanitizeValue)
            strippedExcerptText = nativeCustomTemplateAd.getText("Body")?.toString()
                ?.run(::sanitizeValue)
            authorDisplayName = nativeCustomTemplateAd.getText("advertiser")?.toString()
                ?.run(::sanitizeValue)
            callToActionText = nativeCustomTemplateAd.getText("Calltoaction")?.toString()
                ?.run(::sanitizeValue)
            sourceURL = nativeCustomTemplateAd.getText("click_url")?.toString()
            // brandSafetyAd is true only when the template text is exactly "1".
            brandSafetyAd = nativeCustomTemplateAd.getText("brand_safety")?.toString() == "1"

            nativeCustomTemplateAd.getImage("image")?.let { templateImage ->
                image = Image(null, null, templateImage.uri.toString()).apply {
                    drawable = templateImage.drawable
                    // Original dimensions come from the drawable's intrinsic size, and are 0 when
                    // the SDK gave no drawable.
                    original_width = templateImage.drawable?.intrinsicWidth ?: 0
                    original_height = templateImage.drawable?.intrinsicHeight ?: 0
                }
            }
            nativeCustomTemplateAd.getImage("Logo")?.let { templateImage ->
                authorImage = Image(null, null, templateImage.uri.toString()).apply {
                    drawable = templateImage.drawable
                }
            }
            // Both levels point back to the holder, so views bound to either item can reach the
            // Ad.
            adHolder = selectedAd
        }.let { i ->
            FeedItem().apply {
                type = "native-ad"
                refersTo = i
                id = "ad-${selectedAd.ad.ad_id}"
                dfpNativeCustomTemplateAd = nativeCustomTemplateAd
                adHolder = selectedAd
            }
        }
    }

    /**
     * Same two-level structure as buildHeadlineTemplateItem, but it reads lowercase keys
     * ("headline", "body", "call_to_action", "logo").
     */
    private fun buildCustomTemplateItem(
        nativeCustomTemplateAd: NativeCustomFormatAd,
        selectedAd: AdHolder,
    ): FeedItem {
        return FeedItem().apply {
            id = "synthetic-dfp-native-ad-${nativeCustomTemplateAd.hashCode()}"
            type = "native-adx"
            dfpNativeCustomTemplateAd = nativeCustomTemplateAd

            title = nativeCustomTemplateAd.getText("headline")?.toString()
                ?.run(::sanitizeValue)
            strippedExcerptText = nativeCustomTemplateAd.getText("body")?.toString()
                ?.run(::sanitizeValue)
            authorDisplayName = nativeCustomTemplateAd.getText("advertiser")?.toString()
                ?.run(::sanitizeValue)
            callToActionText = nativeCustomTemplateAd.getText("call_to_action")?.toString()
                ?.run(::sanitizeValue)
            sourceURL = nativeCustomTemplateAd.getText("click_url")?.toString()
            brandSafetyAd = nativeCustomTemplateAd.getText("brand_safety")?.toString() == "1"

            nativeCustomTemplateAd.getImage("image")?.let { templateImage ->
                image = Image(null, null, templateImage.uri.toString()).apply {
                    drawable = templateImage.drawable
                    original_width = templateImage.drawable?.intrinsicWidth ?: 0
                    original_height = templateImage.drawable?.intrinsicHeight ?: 0
                }
            }
            nativeCustomTemplateAd.getImage("logo")?.let { templateImage ->
                authorImage = Image(null, null, templateImage.uri.toString()).apply {
                    drawable = templateImage.drawable
                }
            }
            adHolder = selectedAd
        }.let { i ->
            FeedItem().apply {
                type = "native-ad"
                refersTo = i
                id = "ad-${selectedAd.ad.ad_id}"
                dfpNativeCustomTemplateAd = nativeCustomTemplateAd
                adHolder = selectedAd
            }
        }
    }

    /**
     * Same two-level structure, filled from a unified native ad. Only the first image is used and
     * only when its uri is non-null, and no author image is set.
     */
    private fun buildNativeAdItem(unifiedNativeAd: NativeAd, selectedAd: AdHolder): FeedItem {
        return FeedItem().apply {
            id = "synthetic-dfp-native-ad-${unifiedNativeAd.hashCode()}"
            type = "native-adx"
            dfpUnifiedNativeAd = unifiedNativeAd

            title = unifiedNativeAd.headline?.run(::sanitizeValue)
            strippedExcerptText = unifiedNativeAd.body?.run(::sanitizeValue)
            authorDisplayName = unifiedNativeAd.advertiser?.run(::sanitizeValue)
            callToActionText = unifiedNativeAd.callToAction?.run(::sanitizeValue)

            unifiedNativeAd.images.firstOrNull()?.let { templateImage ->
                templateImage.uri?.let { uri ->
                    image = Image(null, null, uri.toString()).apply {
                        drawable = templateImage.drawable
                        original_width = templateImage.drawable?.intrinsicWidth ?: 0
                        original_height = templateImage.drawable?.intrinsicHeight ?: 0
                    }
                }
            }
            adHolder = selectedAd
        }.let { i ->
            FeedItem().apply {
                type = "native-ad"
                refersTo = i
                id = "ad-${selectedAd.ad.ad_id}"
                dfpUnifiedNativeAd = unifiedNativeAd
                adHolder = selectedAd
            }
        }
    }

    private fun createNativeAdOptions(): NativeAdOptions {
        // Asks the SDK for custom video controls, so native video ads render without the SDK's
        // default controls.
        return VideoOptions.Builder().setCustomControlsRequested(true).build()
            .let { NativeAdOptions.Builder().setVideoOptions(it).build() }
    }

    // Template fields holding "_" or only whitespace count as unset
    private fun sanitizeValue(value: String): String? {
        // Whitespace is not trimmed from kept values: "   " and "_" become null, while " Buy " is
        // returned unchanged.
        return if (value == "_" || value.isBlank()) null else value
    }

    /**
     * Hides the caret on the content item and wraps it in a "native-ad" item that reuses the
     * content's id and template, so the feed treats the content as the ad.
     */
    private fun wrapContentItem(contentItem: FeedItem, selectedAd: AdHolder): FeedItem {
        contentItem.hideCaretIcon = true
        return FeedItem().apply {
            type = "native-ad"
            refersTo = contentItem
            id = contentItem.id
            adHolder = selectedAd
            dfpNativeCustomTemplateAd = contentItem.dfpNativeCustomTemplateAd
        }
    }

    /**
     * Points the item at its holder and then chooses by kind. A group keeps its shape and each
     * child gets the holder. A video or mraid item is left unwrapped. Any other item is replaced
     * by a wrapContentItem wrapper. A null item leaves the holder untouched.
     */
    private fun prepareAdItem(adHolder: AdHolder) {
        adHolder.ad.item?.let {
            it.adHolder = adHolder
            when {
                it.isGroup -> it.items?.forEach { familyItem -> familyItem.adHolder = adHolder }
                it.isVideoAd || it.isMraidAd || it.isMraidAdx -> Unit
                else -> adHolder.ad.item = wrapContentItem(it, adHolder)
            }
        }
    }

    /**
     * Lists the banner sizes this page can show. A size is included when adQueryConfig enables it,
     * the page fits it and its min-version entry passes. For example, a 320x500 dp page with
     * everything enabled gives [300x250, 1x1]: 300x600 needs height above 600, and 360x470 needs
     * width of at least 360.
     */
    @JvmStatic
    fun getDfpAdSizes(
        pageWidthDp: Int,
        pageHeightDp: Int,
        adQueryConfig: AdQueryConfig,
        fromBriefing: Boolean
    ): List<DfpAdSize> {

        // A map keyed by "WxH". What a missing key means is decided by
        // AdHelper.isAdBrandSafetyVersionSupported.
        val dfpMinAppVersionBanner = if (fromBriefing)
            ConfigSettingsLoader.getConfig().DFPMinAppVersionBannerBriefing
        else
            ConfigSettingsLoader.getConfig().DFPMinAppVersionBanner

        val adSizes = mutableListOf<DfpAdSize>()

        // 300x250 and 300x600 need the page to be strictly larger than the ad, while 360x470
        // accepts an exact fit.
        if (adQueryConfig.is300x250Enabled && pageWidthDp > 300 && pageHeightDp > 250 &&
            AdHelper.isAdBrandSafetyVersionSupported(
                dfpMinAppVersionBanner["300x250"],
                fromBriefing
            )
        ) {
            adSizes.add(DfpAdSize(300, 250))
        }

        if (adQueryConfig.is300x600Enabled && pageWidthDp > 300 && pageHeightDp > 600 &&
            AdHelper.isAdBrandSafetyVersionSupported(
                dfpMinAppVersionBanner["300x600"],
                fromBriefing
            )
        ) {
            adSizes.add(DfpAdSize(300, 600))
        }

        if (adQueryConfig.is360x470Enabled && pageWidthDp >= 360 && pageHeightDp >= 470 &&
            AdHelper.isAdBrandSafetyVersionSupported(
                dfpMinAppVersionBanner["360x470"],
                fromBriefing
            )
        ) {
            adSizes.add(DfpAdSize(360, 470))
        }

        // 1x1 has no page-size condition. Its presence is what enables the FSA template in
        // loadUnifiedDfpAd.
        if(adQueryConfig.is1x1Enabled &&
            AdHelper.isAdBrandSafetyVersionSupported(
                dfpMinAppVersionBanner["1x1"],
                fromBriefing
            )) {
            adSizes.add(DfpAdSize(1, 1))
        }

        return adSizes
    }

    /**
     * Runs in doOnNext for the collection fetch. It fills the fetched item with sponsor fields,
     * makes it the ad's item, prepares it and completes the subject. A second fetched item would
     * be ignored because the subject is already complete.
     */
    private class CollectionAdLoader(
        private val selectedAd: AdHolder,
        private val nativeCustomTemplateAd: NativeCustomFormatAd,
        private val lineItemId: String?,
        private val fsaLineItemId: String?,
        private val adObservable: Subject<AdHolder>,
        private val pageWidthDp: Int,
        private val pageHeightDp: Int
    ) : Consumer<FeedItem> {

        override fun accept(promotedCollection: FeedItem) {
            selectedAd.ad.lineItemId = lineItemId
            selectedAd.ad.item = fillPromotedCollectionFields(promotedCollection, nativeCustomTemplateAd)
            prepareAdItem(selectedAd)
            adObservable.onNext(selectedAd)
            adObservable.onComplete()
        }
    }

    /**
     * Mutates the fetched collection in place. The template logo becomes the header image, and the
     * render hints are created when the item has none, so existing hints are kept.
     */
    private fun fillPromotedCollectionFields(
        promotedCollection: FeedItem,
        nativeCustomTemplateAd: NativeCustomFormatAd,
    ): FeedItem {
        val presentedBy = nativeCustomTemplateAd.getText("PresentedBy")
            .let { it?.toString()?.run(::sanitizeValue) }
        val logo = nativeCustomTemplateAd.getImage("logo")
        val advertiserName = nativeCustomTemplateAd.getText("advertisername")
            .let { it?.toString()?.run(::sanitizeValue) }
        val advertiserPromotedCollectionId = nativeCustomTemplateAd.getText("ProfileID")
            .let { it?.toString()?.run(::sanitizeValue) }
        val brandSafetyAd = nativeCustomTemplateAd.getText("brand_safety")?.toString() == "1"
        promotedCollection.apply {
            dfpNativeCustomTemplateAd = nativeCustomTemplateAd
            this.advertiserName = advertiserName
            this.presentedBy = presentedBy
            // The template's ProfileID is stored as the collection's authorUsername.
            authorUsername = advertiserPromotedCollectionId
            this.brandSafetyAd = brandSafetyAd

            if (logo != null) {
                val renderHints = groupRenderHints ?: FeedItemRenderHints()
                renderHints.headerImage = Image(null, null, logo.uri.toString())
                groupRenderHints = renderHints
            }
        }
        return promotedCollection
    }

    /**
     * Storyboard counterpart of CollectionAdLoader, with the same emit-once behaviour.
     */
    private class StoryboardAdLoader(
        private val selectedAd: AdHolder,
        private val nativeCustomTemplateAd: NativeCustomFormatAd,
        private val lineItemId: String?,
        private val fsaLineItemId: String?,
        private val adObservable: Subject<AdHolder>,
        private val pageWidthDp: Int,
        private val pageHeightDp: Int
    ) : Consumer<FeedItem> {

        override fun accept(storyboardItem: FeedItem) {
            selectedAd.ad.lineItemId = lineItemId
            selectedAd.ad.item = fillStoryboardSponsorFields(storyboardItem, nativeCustomTemplateAd)
            prepareAdItem(selectedAd)
            adObservable.onNext(selectedAd)
            adObservable.onComplete()
        }
    }

    /**
     * Copies sponsor data from the template onto the fetched storyboard. SponsorURL text goes to
     * sponsorUrl and SponsorName text to sponsoredBy. The two boolean flags are true only when
     * their text is exactly "1", so a missing field or "_" gives false.
     */
    private fun fillStoryboardSponsorFields(
        storyboardItem: FeedItem,
        nativeCustomTemplateAd: NativeCustomFormatAd,
    ): FeedItem {
        val presentedBy = nativeCustomTemplateAd.getText("Presentedby")
            .let { it?.toString()?.run(::sanitizeValue) }
        val sponsoredBy = nativeCustomTemplateAd.getText("SponsorURL")
            .let { it?.toString()?.run(::sanitizeValue) }
        val sponsorName = nativeCustomTemplateAd.getText("SponsorName")
            .let { it?.toString()?.run(::sanitizeValue) }
        // Dark and light logo uris come from separate template images, and either may be null.
        val sponsorImageUrlDarkMode = nativeCustomTemplateAd.getImage("Logo")?.uri
        val sponsorImageUrlLightMode = nativeCustomTemplateAd.getImage("logolightmode")?.uri
        val sponsoredByBrand = nativeCustomTemplateAd.getText("Sponsored")
            .let { it?.toString()?.run(::sanitizeValue) } == "1"
        val storyboardSponsoredAdUrl = nativeCustomTemplateAd.getText("Sponsorurlclickout")
            .let { it?.toString()?.run(::sanitizeValue) } == "1"
        storyboardItem.apply {
            dfpNativeCustomTemplateAd = nativeCustomTemplateAd
            this.sponsoredBy = sponsorName
            this.presentedBy = presentedBy
            sponsorUrl = sponsoredBy
            sponsoredItemLogoImageUrlDarkMode = sponsorImageUrlDarkMode
            sponsoredItemLogoImageUrlLightMode = sponsorImageUrlLightMode
            this.sponsoredByBrand = sponsoredByBrand
            sponsoredUrlClickout = storyboardSponsoredAdUrl
        }
        return storyboardItem
    }

    private class AdvertisingIdFetcher : Function<Int, ValueHolder<AdvertisingIdClient.Info?>> {

        /**
         * Any failure to read the advertising id is reported and turned into a holder of null,
         * since an Rx map cannot emit null. The ad load then continues instead of erroring.
         */
        override fun apply(t: Int): ValueHolder<AdvertisingIdClient.Info?> {
            return try {
                ValueHolder(AdvertisingIdClient.getAdvertisingIdInfo(
                    FlipboardManager.instance.context
                ))
            } catch (e: Exception) {
                CrashReporter.reportNonFatal(e)
                ValueHolder(null)
            }
        }

        companion object {
            /**
             * The fetcher holds no state, so one shared instance serves every load.
             */
            val instance = AdvertisingIdFetcher()
        }
    }

    /**
     * Applied in flatMap once the advertising id is known. It turns one candidate Ad into the
     * Observable that loads or emits it, and runs only when that stream is subscribed.
     */
    private class AdLoadPipeline(
        private val dfpAd: Ad,
        private val adPosition: Int,
        private val flintWinAd: Ad?,
        private val section: Section?,
        private val pageWidthDp: Int,
        private val pageHeightDp: Int,
        private val adQueryConfig: AdQueryConfig,
        private val fromBriefing: Boolean,
        private val isScrolling: Boolean,
        private val canPlaceVideoAd: Boolean,
        private val brandSafetyTargetingKeys: BrandSafetyTargetingKeys?,
        private val neighboringUrls: List<String>,
        private val useSectionUnitUId: Boolean,
        private val enableAmazonTam: Boolean
    ) : Function<ValueHolder<AdvertisingIdClient.Info?>, Observable<AdHolder>> {

        override fun apply(adInfo: ValueHolder<AdvertisingIdClient.Info?>): Observable<AdHolder> {
            AdRuntime.log.d {
                "Ad position: $adPosition, ad type: ${dfpAd.ad_type}, ad item type: ${dfpAd.item?.type} "
            }
            // Both the GAM ad and the competing ad get the slot position before targeting is built
            // from it.
            dfpAd.position = adPosition
            flintWinAd?.position = adPosition
            val adHolder = AdHolder(dfpAd)
            // The section's GAM unit feeds the targeting and may replace the item's unit id on the
            // redirect path.
            val gamAdUnit = section?.meta?.adHints?.gamAdUnit
            // Sizes are recomputed for every load, since config and page size can change between
            // loads.
            val supportedAdSizes = getDfpAdSizes(pageWidthDp, pageHeightDp, adQueryConfig, fromBriefing)
            // "1" or "0" for the limit-ad-tracking flag, or null when no advertising id is available.
            val isLimitAdTrackingEnabled = adInfo.value?.takeIf { it.id != null }?.let { if (it.isLimitAdTrackingEnabled) "1" else "0" }
            val adTargetingParams = AdHelper.buildAdTargetingParams(
                true,
                fromBriefing,
                adPosition,
                canPlaceVideoAd,
                gamAdUnit,
                brandSafetyTargetingKeys,
                flintWinAd,
                isLimitAdTrackingEnabled
            )

            // Video needs the global ad setting, the player check and the slot's own permission
            // together.
            val isVideoAllowed = AdManager.isVideoAdAllowed() &&
                VideoPlayerHelper.canShowVideo() && canPlaceVideoAd
            // The competing ad is offered to GAM only when it carries flcpm and is either not VAST
            // or video is allowed here. Otherwise the redirect load gets no competing ad.
            val shouldHandleCpmAdFSA =
                flintWinAd?.flcpm != null && (!flintWinAd.isVast || isVideoAllowed)

            // Branches are checked in order and the first match wins.
            val pipeline = when {
                // Standard mraid-adx ads use the banner-only request with the supported sizes.
                dfpAd.ad_type == "standard" && dfpAd.item.isMraidAdx ->
                    handleDfpMraidAd(
                        adHolder, section, fromBriefing, neighboringUrls, supportedAdSizes, adTargetingParams
                    )

                // Native-adx ads use the unified request with no banner sizes, promoted collection
                // off and no competing ad. The unit override stays at its default of on.
                dfpAd.ad_type == "native" && dfpAd.item.isNativeAdx ->
                    loadUnifiedDfpAd(
                        adHolder, section, fromBriefing, pageWidthDp, pageHeightDp, neighboringUrls,
                        supportedAdSizes = null, adTargetingParams, false, null
                    )

                // A redirect needs a unit id from the section or the item.
                dfpAd.ad_type == "native" && dfpAd.item?.isDfpRedirect == true &&
                    (gamAdUnit != null || dfpAd.item.dfp_unit_id != null) ->
                    run {
                        // With useSectionUnitUId set, the section's GAM unit replaces the item's own unit
                        // id.
                        if (useSectionUnitUId && gamAdUnit != null) {
                            adHolder.ad.item.dfp_unit_id = gamAdUnit.unit_id
                        }
                        // Only a request that includes a 300x250 size fetches TAM key-values first
                        val targetingSize = if (enableAmazonTam) {
                            supportedAdSizes.firstOrNull { it.width == 300 && it.height == 250 }
                        } else null

                        if (targetingSize != null) {
                            val fetchStartTime = System.currentTimeMillis()
                            // TAM values are fetched first, and their time is added to the Ad's
                            // loading time. In tamTargeting + adTargetingParams the right map
                            // wins, so app targeting overrides a TAM key with the same name. A TAM
                            // error fails this load.
                            fetchAmazonTargeting().subscribeOnIo().flatMap { tamTargeting ->
                                    dfpAd.loadingTime += System.currentTimeMillis() - fetchStartTime
                                    loadUnifiedDfpAd(
                                        adHolder, section, fromBriefing,
                                        pageWidthDp, pageHeightDp, neighboringUrls, supportedAdSizes,
                                        tamTargeting + adTargetingParams,
                                        adQueryConfig.isAdVideoEnabled,
                                        if (shouldHandleCpmAdFSA) flintWinAd else null,
                                        useSectionUnitUId
                                    )
                                }
                        } else {
                            loadUnifiedDfpAd(
                                adHolder, section, fromBriefing,
                                pageWidthDp, pageHeightDp, neighboringUrls, supportedAdSizes,
                                adTargetingParams,
                                adQueryConfig.isAdVideoEnabled,
                                if (shouldHandleCpmAdFSA) flintWinAd else null,
                                useSectionUnitUId
                            )
                        }
                    }

                // Ads that are already complete need no request. A VAST ad is refused when the
                // slot cannot take video, and any other ad is prepared and emitted at once.
                dfpAd.isValid && !dfpAd.isThirdPartyNetworkAd ->
                    if (dfpAd.isVast && !canPlaceVideoAd)
                        Observable.error(
                            IllegalArgumentException(
                                "Can't place a vast video ad because not enough time has past " +
                                    "since last video ad watched time or not in first ad slot"
                            )
                        )
                    else {
                        prepareAdItem(adHolder)
                        Observable.just(adHolder)
                    }

                else -> {
                    // Any other combination fails, which lets loadAdsSequentially move to the next
                    // ad.
                    Observable.error(IllegalArgumentException("Unknown ad type: ${dfpAd.ad_type}"))
                }
            }

            // When brandsafety is non-blank, the keys are fetched and stored on the loaded holder
            // before it is emitted; a failed fetch fails the whole load.
            return pipeline.flatMap { loadedHolder ->
                val brandSafety = dfpAd.brandsafety
                if (brandSafety == null || brandSafety.isBlank()) {
                    Observable.just(loadedHolder)
                } else {
                    // The keys fetched for brandsafety are stored on the loaded holder, which is
                    // then re-emitted unchanged.
                    AdService.fetchBrandSafetyKeys(brandSafety)
                        .doOnNext { loadedHolder.brandSafetyKeys = it }
                        .map { loadedHolder }
                }
            }
        }
    }

    /**
     * Forwards a storyboard fetch error to the subject so the caller's stream fails instead of
     * waiting for the timeout.
     */
    private class ErrorPropagator(private val adObservable: Subject<AdHolder>) :
        Consumer<Throwable> {

        override fun accept(throwable: Throwable) {
            adObservable.onError(throwable)
        }
    }

    /**
     * Same forwarding for the promoted collection fetch.
     */
    private class CollectionErrorForwarder(private val adObservable: Subject<AdHolder>) :
        Consumer<Throwable> {

        override fun accept(t: Throwable) {
            adObservable.onError(t)
        }
    }

    private class AdRequestCallback(private val emitter: ObservableEmitter<Map<String, Any>>) :
        DTBAdCallback {

        /**
         * tryOnError skips the undeliverable-error path if the stream already ended, and disposed
         * emitters are skipped entirely.
         */
        override fun onFailure(adError: AdError) {
            emitter.takeUnless(
                ObservableEmitter<Map<String, Any>>::isDisposed
            )?.tryOnError(IOException("Amazon ad failed to load"))
        }

        override fun onSuccess(adResponse: DTBAdResponse) {

            emitter.takeUnless(ObservableEmitter<Map<String, Any>>::isDisposed)
                ?.also { ended ->
                    val dfpKeyValues = adResponse.defaultDisplayAdsRequestCustomParams ?: emptyMap()
                    ended.onNext(dfpKeyValues)
                    ended.onComplete()
                }
        }
    }
}
