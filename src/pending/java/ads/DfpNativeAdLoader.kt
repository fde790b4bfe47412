package ads

import adconfig.AdQueryConfig
import app.boards.AdHelper
import app.boards.BrandSafetyTargetingKeys
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import app.util2.isNotNullOrEmpty
import app.util2.observeOnDefault
import app.util2.subscribeOnIo
import flipboard.model.Ad
import flipboard.model.DfpAdSize
import flipboard.model.FeedItemStream
import flipboard.service.AdManager
import flipboard.service.AdRuntime
import flipboard.service.AdRuntime.AdHolder
import flipboard.service.AdService
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import app.rx.LoggingDisposableObserver
import app.rx.ValueHolder
import xo.e_2

internal object DfpNativeAdLoader {

    private class CollectionErrorForwarder(private val subject: e_2<AdHolder>) : Consumer<Throwable> {
        override fun accept(it: Throwable) {
            subject.onError(it)
        }
    }

    private class AdLoadPipeline(
        private val ad: Ad,
        private val position: Int,
        private val cpmAd: Ad?,
        private val section: Section?,
        private val width: Int,
        private val height: Int,
        private val adQueryConfig: AdQueryConfig,
        private val fromBriefing: Boolean,
        private val isDfpEnabled: Boolean,
        private val videoSlotAvailable: Boolean,
        private val brandSafetyTargetingKeys: BrandSafetyTargetingKeys,
        private val tags: List<String>,
        private val useGamUnit: Boolean,
        private val useTamTargeting: Boolean,
    ) : Function<ValueHolder<String>, ObservableSource<out AdHolder>> {
        override fun apply(isLimitAdTrackingEnabled: ValueHolder<String>): ObservableSource<out AdHolder> {
            AdRuntime.log.d {
                "Ad position: $position, ad type: ${ad.ad_type}, ad item type: ${ad.item?.type} "
            }
            // Positions are stamped on both ads before targeting is built, since the targeting
            // parameters and later handling read them.
            ad.position = position
            cpmAd?.position = position
            val adHolder = AdHolder(ad)
            val gamAdUnit = section?.meta?.adHints?.gamAdUnit
            val dfpAdSizes = getDfpAdSizes(width, height, adQueryConfig, fromBriefing)
            val adTargetingParams = AdHelper.buildAdTargetingParams(
                isDfpEnabled,
                fromBriefing,
                position,
                videoSlotAvailable,
                gamAdUnit,
                brandSafetyTargetingKeys,
                cpmAd,
                isLimitAdTrackingEnabled.value
            )

            val isVideoAllowed = AdManager.isVideoAdAllowed() &&
                VideoPlayerHelper.canShowVideo() && videoSlotAvailable
            // The CPM ad is handed to the DFP request only when it has a flcpm value and is either
            // not VAST or video can currently play here.
            val shouldHandleCpmAdFSA =
                cpmAd?.flcpm != null && (!cpmAd.isVast || isVideoAllowed)

            // Branches are tried in order and the first match wins, so MRAID and native ADX items
            // never reach the redirect branch even when they also carry a unit id.
            val pipeline = when {
                ad.ad_type == "standard" && ad.item.isMraidAdx ->
                    handleDfpMraidAd(
                        adHolder, section, fromBriefing, tags, dfpAdSizes, adTargetingParams
                    )

                // Native ADX requests go out without sizes, video or a CPM ad.
                ad.ad_type == "native" && ad.item.isNativeAdx ->
                    loadUnifiedDfpAd(
                        adHolder, section, fromBriefing, width, height, tags,
                        adSizes = null, adTargetingParams, false, null
                    )

                // A redirect needs a unit id from either the section's GAM hints or the item
                // itself; otherwise it falls through to the later branches.
                ad.ad_type == "native" && ad.item?.isDfpRedirect == true &&
                    (gamAdUnit != null || ad.item.dfp_unit_id != null) ->
                    run {
                        // With useGamUnit set, the section's GAM unit replaces the item's own unit
                        // id.
                        if (useGamUnit && gamAdUnit != null) {
                            adHolder.ad.item.dfp_unit_id = gamAdUnit.unit_id
                        }
                        // Only a request that includes a 300x250 size fetches TAM key-values first
                        val targetingSize = if (useTamTargeting) {
                            // Only the first 300x250 entry counts; requests without that size skip
                            // the TAM fetch.
                            dfpAdSizes.firstOrNull { it.width == 300 && it.height == 250 }
                        } else null

                        if (targetingSize != null) {
                            val fetchStartTime = System.currentTimeMillis()
                            // The TAM fetch runs on the IO scheduler, and its duration is added to
                            // the ad's loadingTime before the DFP load starts.
                            fetchAmazonTargeting().subscribeOnIo().flatMap { tamTargeting ->
                                    ad.loadingTime += System.currentTimeMillis() - fetchStartTime
                                    loadUnifiedDfpAd(
                                        adHolder, section, fromBriefing,
                                        width, height, tags, dfpAdSizes,
                                        tamTargeting + adTargetingParams,
                                        adQueryConfig.isAdVideoEnabled,
                                        if (shouldHandleCpmAdFSA) cpmAd else null,
                                        useGamUnit
                                    )
                                }
                        } else {
                            loadUnifiedDfpAd(
                                adHolder, section, fromBriefing,
                                width, height, tags, dfpAdSizes,
                                adTargetingParams,
                                adQueryConfig.isAdVideoEnabled,
                                if (shouldHandleCpmAdFSA) cpmAd else null,
                                useGamUnit
                            )
                        }
                    }

                // VAST ads are placed only when a video slot is available; any other valid
                // first-party ad is prepared and emitted as is.
                ad.isValid && !ad.isThirdPartyNetworkAd ->
                    if (ad.isVast && !videoSlotAvailable)
                        Observable.error(
                            IllegalArgumentException(
                                "Can't place a vast video ad because not enough time has past " +
                                    "since last video ad watched time or not in first ad slot"
                            )
                        )
                    else {
                        prepareAdItemFor(adHolder)
                        Observable.just(adHolder)
                    }

                else -> {
                    Observable.error(IllegalArgumentException("Unknown ad type: ${ad.ad_type}"))
                }
            }

            // When brandsafety is non-blank, the keys are fetched and stored on adHolder before it
            // is emitted; a failed fetch fails the whole load.
            return pipeline.flatMap { loadedHolder ->
                val brandSafety = ad.brandsafety
                if (brandSafety == null || brandSafety.isBlank()) {
                    Observable.just(loadedHolder)
                } else {
                    AdService.fetchBrandSafetyKeys(brandSafety)
                        .doOnNext { adHolder.brandSafetyKeys = it }
                        .map { adHolder }
                }
            }
        }
    }

    private class CollectionAdLoader(
        private val adHolder: AdHolder,
        private val nativeCustomTemplateAd: NativeCustomFormatAd,
        private val lineItemId: String?,
        private val adUnitId: String?,
        private val subject: e_2<AdHolder>,
        private val width: Int,
        private val height: Int
    ) : Consumer<FeedItemStream> {
        override fun accept(feedItemStream: FeedItemStream) {
            // Takes the first group that has items; later groups are ignored.
            val collection = feedItemStream.stream?.firstOrNull {
                it.isGroup && it.items.isNotNullOrEmpty()
            }

            if (collection == null) {
                subject.onError(IllegalStateException("no collection is returned"))
            } else {
                adHolder.ad.apply {
                    item = fillPromotedCollection(collection, nativeCustomTemplateAd)
                    this.lineItemId = this@CollectionAdLoader.lineItemId

                    franchiseId = collection.remoteid
                    franchiseType = collection.type
                }

                prepareAdItemFor(adHolder)

                // Without an ad unit there is no companion ad, so the collection is emitted right
                // away.
                if (adUnitId == null) {
                    subject.onNext(adHolder)
                    subject.onComplete()
                } else {
                    // With an ad unit, the collection is emitted only after its companion ad
                    // loads; if that load fails, the error goes to the subject and the collection
                    // is dropped.
                    loadDfpRedirectAd(
                        url = null,
                        dfpUnitId = adUnitId,
                        width = width,
                        height = height
                    ).observeOnDefault()
                        .doOnNext { companionAd ->
                            adHolder.ad.dfp_companion_ad = companionAd
                            subject.onNext(adHolder)
                            subject.onComplete()
                        }
                        .doOnError { throwable ->
                            AdRuntime.log.d {
                                "promoted collection FSA failed to load, dropping promoted collection"
                            }
                            subject.onError(throwable)
                        }
                        .subscribe(LoggingDisposableObserver())
                }
            }
        }
    }

    private class StoryboardAdLoader(
        private val adHolder: AdHolder,
        private val nativeCustomTemplateAd: NativeCustomFormatAd,
        private val lineItemId: String?,
        private val adUnitId: String?,
        private val subject: e_2<AdHolder>,
        private val width: Int,
        private val height: Int
    ) : Consumer<FeedItemStream> {
        override fun accept(feedItemStream: FeedItemStream) {
            // The first section item in the stream is used as the storyboard.
            val storyboard = feedItemStream.stream?.firstOrNull {
                it.isSection
            }

            if (storyboard == null) {
                subject.onError(IllegalStateException("no storyboard is returned"))
            } else {
                adHolder.ad.apply {
                    item = fillStoryboardSponsor(storyboard, nativeCustomTemplateAd)
                    this.lineItemId = this@StoryboardAdLoader.lineItemId
                }

                prepareAdItemFor(adHolder)

                if (adUnitId == null) {
                    subject.onNext(adHolder)
                    subject.onComplete()
                } else {
                    // Same companion rule as collections: a failed companion load drops the
                    // storyboard.
                    loadDfpRedirectAd(
                        url = null,
                        dfpUnitId = adUnitId,
                        width = width,
                        height = height
                    ).observeOnDefault()
                        .doOnNext { companionAd ->
                            adHolder.ad.dfp_companion_ad = companionAd
                            subject.onNext(adHolder)
                            subject.onComplete()
                        }
                        .doOnError { throwable ->
                            AdRuntime.log.d {
                                "promoted storyboard FSA failed to load, dropping promoted storyboard"
                            }
                            subject.onError(throwable)
                        }
                        .subscribe(LoggingDisposableObserver())
                }
            }
        }
    }

    private class ErrorForwarder(private val subject: e_2<AdHolder>) : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            subject.onError(t)
        }
    }

    internal class AdRequestCallback {
        /**
         * List values use the list's toString, e.g. "pos=[1, 2]".
         */
        class KeyValueListFormatter : (Map.Entry<String, List<String>>) -> CharSequence {
            override fun invoke(entry: Map.Entry<String, List<String>>): CharSequence =
                "${entry.key}=${entry.value}"
        }

        class QueryEntryFormatter : (Map.Entry<String, Any?>) -> CharSequence {
            override fun invoke(entry: Map.Entry<String, Any?>): CharSequence =
                "${entry.key}=${entry.value}"
        }

        /**
         * For example, a 300 by 250 size gives "300x250".
         */
        fun formatSizeText(adSize: DfpAdSize) = "${adSize.width}x${adSize.height}"
    }

    fun formatSize(adSize: DfpAdSize) = "${adSize.width}x${adSize.height}"

    // Emits "1" or "0" for the limit-ad-tracking flag, or an empty holder when no id is available
    private class AdvertisingIdFetcher : Function<Int, ValueHolder<String?>> {
        /**
         * The Int argument is ignored; it only triggers the lookup.
         */
        override fun apply(t: Int): ValueHolder<String?> =
            try {
                // getAdvertisingIdInfo blocks, so this must run off the main thread.
                AdvertisingIdClient.getAdvertisingIdInfo(FlipboardManager.instance.applicationContext)
                    .takeIf { it.id != null }
                    ?.let { ValueHolder<String?>(if (it.isLimitAdTrackingEnabled) "1" else "0") }
                    ?: ValueHolder<String?>(null)
            } catch (e: Exception) {
                // Any failure, such as Play services being unavailable, is treated the same as
                // having no advertising id.
                ValueHolder<String?>(null)
            }
    }
}
