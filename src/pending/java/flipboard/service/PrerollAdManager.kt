/*
 * Decides, per video, whether to request a pre-roll ad and, if so, builds an IMA ad tag URI,
 * reporting the outcome as a PrerollInfo through an Observable. Shared state links the calls:
 * onAdEvent records when an ad started, subscribeToAppForeground and onVideoChanged reset
 * hasFetchedFirstAd so the next video gets an ad, and currentAdRequest blocks overlapping fetches.
 * A failed ad query falls back to a tag URI built without a Flint ad, not to an error.
 */
package flipboard.service

import android.util.Log
import app.boards.AdHelper
import brandsafety.BrandSafetyKeysFactory
import app.rx.LoggingDisposableObserver
import app.util2.ActivityTracker
import app.util2.isNotNullOrEmpty
import app.util2.observeOnComputation
import app.util2.subscribeOnIo
import com.google.ads.interactivemedia.v3.api.AdEvent
import ads.reportNonFatal
import flipboard.model.FeedItem
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AdTagUriBuilder
import flipboard.util.Logger
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.TimeUnit

object PrerollAdManager {
    private val log = Logger.create("preroll_video_ad_manager")
    
    /**
     * Non-null only between subscription and termination of a query in requestPrerollAd;
     * tryToLoadAd skips while it is set.
     */
    private var currentAdRequest: Disposable? = null
    private fun clearCurrentAdRequest() {
        currentAdRequest = null
    }
    private var lastAdTimeMillis = 0L
    /**
     * False means the next video that passes the version and duration checks fetches an ad,
     * bypassing the frequency cap and the random roll.
     */
    private var hasFetchedFirstAd = false
    /**
     * Last value reported by onAdEvent; onVideoChanged reads it to detect a video switched away
     * from during an ad.
     */
    private var playingAdOnVideo = false
    
    private var initialized = false
    
    private fun logD(message: String, t: Throwable? = null) {
        if (log.isEnabled) {
            val tag = if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}"
            if (t == null) {
                Log.d(tag, message)
            } else {
                Log.d(tag, message, t)
            }
        }
    }
    
    /**
     * The initialized flag makes later calls return early, so only one subscription to
     * ActivityTracker.events is made.
     */
    fun subscribeToAppForeground() {
        if (initialized) {
            return
        }
        
        ActivityTracker.events
            .doOnNext { message ->
                when (message) {
                    is ActivityTracker.ActivityEvent.ShowEvent -> {
                        logD("app foregrounded")
                        // Each ShowEvent re-arms the guaranteed ad for the next video.
                        hasFetchedFirstAd = false
                    }
                }
            }
            .subscribe()
        initialized = true
    }
    
    /**
     * Every event updates playingAdOnVideo; only STARTED changes pacing state, and AD_PROGRESS
     * events are left out of the log.
     */
    fun onAdEvent(event: com.google.ads.interactivemedia.v3.api.AdEvent,  playingAnAdOnVideo: Boolean) {
        playingAdOnVideo = playingAnAdOnVideo
        if (event.type != AdEvent.AdEventType.AD_PROGRESS) {
            logD("ad event: ${event.type.name}")
            event.adData?.let {
                logD("ad event log: $it")
            }
        }
        
        if (event.type == AdEvent.AdEventType.STARTED) {
            // Pacing counts from when an ad starts, not from when it was fetched or finished.
            lastAdTimeMillis = System.currentTimeMillis()
            hasFetchedFirstAd = true
        }
        
    }
    
    /**
     * A video change during an ad makes the next video count as first again, so its ad is
     * guaranteed.
     */
    fun onVideoChanged() {
        if (playingAdOnVideo) {
            playingAdOnVideo = false
            hasFetchedFirstAd = false
            logD("video changed while playing ad, next video will have guaranteed ad")
        }
    }
    
    /**
     * Gates run in order and the first match wins. Example with a minimum of 300 seconds and 30
     * percent, after a first ad: an ad that started 120 s ago gives frequency_cap; 400 s ago with
     * a roll of 25 gives show_ad, and a roll of 80 gives dont_show_ad.
     */
    fun tryToLoadAd(section: Section, feedItem: FeedItem): Observable<PrerollInfo> {
        
        // Until the first STARTED event lastAdTimeMillis is 0, so this is the full epoch time and
        // clears any cap.
        val elapsedMillis = System.currentTimeMillis() - lastAdTimeMillis
        val elapsedSeconds = TimeUnit.MILLISECONDS.toSeconds(elapsedMillis)
        
        var prerollInfo: PrerollInfo
        
        val shouldAttemptFetch = when {
            // Check if a fetch is already running
            currentAdRequest != null -> {
                logD("[tryToLoadAd] skip, another pre-roll video ad fetch is already in progress")
                prerollInfo = PrerollInfo(UsageEvent.PrerollReason.pre_roll_fetch_in_progress)
                false
            }
            // Filter based on app version
            !AdHelper.isAdBrandSafetyVersionSupported(ConfigSettingsLoader.getConfig().getPrerollVideoMinAppVersion(), false)  -> {
                logD("[tryToLoadAd] pre-roll video ads not enabled for current app version: 4.3.24 (requires ${ConfigSettingsLoader.getConfig().getPrerollVideoMinAppVersion()})")
                prerollInfo = PrerollInfo(UsageEvent.PrerollReason.incompatible_app_version)
                false
            }
            // check if item duration is below threshold
            feedItem.getDuration() > 0L && feedItem.getDuration() < ConfigSettingsLoader.getConfig().getPrerollVideoAdMinContentDuration() -> {
                // A duration of 0 or less never skips here; e.g. with threshold 30, duration 20
                // skips while 0 passes.
                logD("[tryToLoadAd] skip since video duration is under given threshold of ${ConfigSettingsLoader.getConfig().getPrerollVideoAdMinContentDuration()}")
                prerollInfo = PrerollInfo(UsageEvent.PrerollReason.duration_threshold)
                false
            }
            // Check the general states...
            // Makes sure that the first watched video after foregrounding the app always has a preroll ad
            !hasFetchedFirstAd -> {
                // Checked after the version and duration gates but before pacing, so the first
                // video skips the cap and the roll, not the other gates.
                logD("[tryToLoadAd] fetching pre-roll video ad, first attempt after opening/foregrounding app")
                prerollInfo = PrerollInfo(UsageEvent.PrerollReason.first_video)
                true // attempt to load preroll ad
            }
            // Frequency cap: minimum seconds since the last ad started
            elapsedSeconds < ConfigSettingsLoader.getConfig().getPrerollVideoAdPacingMinSecondsBetweenAds() -> {
                logD("[tryToLoadAd] skip due to frequency cap, elapsed seconds since last ad: $elapsedSeconds (requires >= ${ConfigSettingsLoader.getConfig().getPrerollVideoAdPacingMinSecondsBetweenAds()})")
                prerollInfo = PrerollInfo(UsageEvent.PrerollReason.frequency_cap)
                false
            }
            // Probabilistically decide whether to load an ad
            else -> {
                // Rolls 1 to 100 inclusive and fetches when the roll is at most the percent, so
                // 100 always fetches and 0 never does.
                val randomInt = (1..100).random()
                if (randomInt > ConfigSettingsLoader.getConfig().getPrerollVideoAdPacingPercentToCallAd()) {
                    logD("[tryToLoadAd] lucky! no ad! rolled a $randomInt (requires <= ${ConfigSettingsLoader.getConfig().getPrerollVideoAdPacingPercentToCallAd()} to load ad)")
                    prerollInfo = PrerollInfo(UsageEvent.PrerollReason.dont_show_ad)
                    false
                } else {
                    logD("[tryToLoadAd] fetching pre-roll video ad, rolled a $randomInt (requires <= ${ConfigSettingsLoader.getConfig().getPrerollVideoAdPacingPercentToCallAd()} to load ad)")
                    prerollInfo = PrerollInfo(UsageEvent.PrerollReason.show_ad)
                    true
                }
            }
        }
        // The decision is made at call time, but nothing is requested until the Observable is
        // subscribed.
        return Observable.create { emitter ->
            requestPrerollAd(shouldAttemptFetch, feedItem, section, prerollInfo, emitter)
        }
    }
    
    /**
     * Each branch emits a PrerollInfo to the emitter and then completes it.
     */
    private fun requestPrerollAd(
        shouldAttemptFetch: Boolean,
        feedItem: FeedItem,
        section: Section,
        prerollInfo: PrerollInfo,
        emitter: ObservableEmitter<PrerollInfo>
    ) {
        if (!shouldAttemptFetch) {
            emitter.onNext(prerollInfo)
            emitter.onComplete()
        
        } else {
            val useBoxerAdParams = FlipboardManager.getInstance().isBoxerApp
            // The same keys feed the query targeting and whichever tag URI is built later,
            // including the fallback.
            val brandSafetyTargetingKeys = BrandSafetyKeysFactory.create(feedItem, useBoxerAdParams)
            // Subscribes on IO and observes on computation, so the callbacks below run on a
            // background scheduler. An empty or null ads list throws in the check, which routes to
            // the doOnError fallback rather than to map.
            val request = AdService.queryAds(section.sectionId, 0, null, null, null, null, null, null, FlipboardManager.getInstance().isBoxerApp, true,
                AdHelper.buildAdTargetingParams(section.isBrandSafe, FlipboardManager.getInstance().isBoxerApp, 0, true, section.meta.adHints?.gamAdUnit, brandSafetyTargetingKeys),
                false,
                "preroll"
            ).subscribeOnIo().observeOnComputation()
                .doOnNext { adQueryResult ->
                    // sanity check, don't feed us no ads
                    check(adQueryResult.ads.isNotNullOrEmpty()) { "No ads in result object" }
                }
                .map { it.ads[0] }
                .doOnNext { flintAd ->
                    logD("[tryToLoadAd] received a flint ad -- type: ${flintAd.ad_type}, subtype: ${flintAd.sub_type}")
                    // create URI from flint ad
                    val adTagUri =
                        AdTagUriBuilder.build(section, feedItem, flintAd, brandSafetyTargetingKeys)
                    // create ad tag URI
                    adTagUri?.let {
                        logD("[tryToLoadAd] IMA ad tag URI created successfully: $it")
                        // Success keeps the reason chosen in tryToLoadAd, while a missing URI
                        // replaces it with failed_to_create_tag.
                        prerollInfo.adTagUri = it
                        emitter.onNext(prerollInfo)
                    } ?: run {
                        // failed to create tag URI
                        logD("[tryToLoadAd] failed to create IMA ad tag URI")
                        emitter.onNext(PrerollInfo(UsageEvent.PrerollReason.failed_to_create_tag))
                    }
                    emitter.onComplete()
                }
                .doOnError { t ->
                    logD("[tryToLoadAd] flint ad query failed, fall back to fetch from GAM", t)
                    // fall back to fetching ad directly from GAM
                    val adTagUri =
                        AdTagUriBuilder.build(section, feedItem, null, brandSafetyTargetingKeys)
                    // create ad tag URI
                    adTagUri?.let {
                        logD("[tryToLoadAd] fallback IMA ad tag URI created successfully: $it")
                        // The fallback passes null instead of a Flint ad; callers of tryToLoadAd
                        // get a normal PrerollInfo, not the error.
                        prerollInfo.adTagUri = it
                        emitter.onNext(prerollInfo)
                    } ?: run {
                        // failed to create tag URI
                        logD("[tryToLoadAd] failed to create fallback IMA ad tag URI")
                        emitter.onNext(PrerollInfo(UsageEvent.PrerollReason.failed_to_create_tag))
                    }
                    emitter.onComplete()
                    reportNonFatal(t, "preroll_video_ad_manager: Flint request failed")
                }
                .doOnSubscribe { currentAdRequest = it }
                .doFinally {
                    // Runs on completion, error or disposal, clearing the in-flight marker so the
                    // next tryToLoadAd can fetch.
                    clearCurrentAdRequest()
                }
                .subscribeWith(LoggingDisposableObserver())
            // Disposing the outer Observable disposes the query, which also runs doFinally.
            emitter.setDisposable(request)
            
        }
    }
}
