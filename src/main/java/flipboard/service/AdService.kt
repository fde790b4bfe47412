/*
 * Sends ad requests through Retrofit services built on the app's shared OkHttp client: ad queries,
 * ad metrics, promoted collections and brand-safety keys. Each service is created lazily by a
 * provider object, which copies the base client and adds interceptors that append device, locale,
 * advertising-id, user and version query parameters. The interceptors share the advertising-id
 * state kept at the bottom of the object, which the first requests fill in. Each request method
 * picks a service, passes in consent, experiment and location values read at call time, and
 * returns an Observable.
 */
package flipboard.service

import ads.LocationTopics
import ads.formatFlipboardAndroidUserAgent
import ads.VideoPlayerHelper
import android.content.Context
import android.os.Build
import android.util.Log
import app.boards.AdHelper
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.consent2.ConsentManager
import envelope.EnvelopeRepository
import app.experiments.ExperimentsManager
import app.experiments.FeatureFlags
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItemStream
import flipboard.model.FlintObject
import flipboard.util.Logger
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import app.json.JsonHelper
import app.json.toJson
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import app.util2.nullIfBlank
import app.util2.subscribeOnIo

object AdService {

    /**
     * These services and the client are built on first use, so FlipboardManager.instance must be
     * ready by the time the first ad call is made.
     */
    private val adNetwork: FlintNetwork by lazy(AdNetworkProvider)
    private val adApiNetwork: FlintNetwork by lazy(AdApiNetworkProvider)
    private val briefingNetwork: FlintNetwork by lazy(BriefingNetworkProvider)
    private val httpClient: OkHttpClient by lazy(BrandSafetyClientProvider)

    /**
     * This returns a Retrofit.Builder rather than a built instance, so each provider calls build()
     * and create() on the result itself.
     */
    private fun buildRetrofit(httpClient: OkHttpClient, serverBaseUrl: String? = null) =
        Retrofit.Builder().apply {
            addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            client(httpClient)
            // Retrofit rejects a base URL that does not end in a slash, so one is appended when
            // missing: "api" becomes "api/", while "api/" is kept as it is.
            baseUrl((serverBaseUrl ?: FlintOverrides.baseUrl).let {
                when {
                    it.endsWith('/') -> it
                    else -> "$it/"
                }
            })
            addConverterFactory(GsonConverterFactory.create(JsonHelper.gson()))
        }

    /**
     * The briefing service adds the user-id interceptor; the other service adds the version
     * interceptor instead. Both also carry the advertising-id interceptor and the URL-tracking
     * interceptor.
     */
    private fun selectNetwork(useBriefingToken: Boolean) = when {
        useBriefingToken -> briefingNetwork
        else -> adNetwork
    }

    @JvmStatic
    fun fetchPromotedCollection(
        id: CharSequence,
        lineItemId: CharSequence?,
        filter: CharSequence?,
        lang: CharSequence?,
        gateway: Int = 0
    ): Observable<FeedItemStream> {
        // The promoted-collection service uses the base client with none of this object's
        // interceptors, so no device or user parameters are appended.
        return adApiNetwork.getAdPromotedCollection(id, lineItemId, filter, lang, gateway)
    }

    /**
     * The callable only creates the Call. The parser in map executes it synchronously on the io
     * thread chosen by subscribeOnIo. The maxStale of 30 days lets the client's disk cache answer
     * with a response that is up to 30 days past its expiry.
     */
    fun fetchBrandSafetyKeys(url: String): Observable<BrandSafetyKeys> =
        Observable.fromCallable { httpClient.newCall(
            Request.Builder().cacheControl(
                CacheControl.Builder().maxStale(30, TimeUnit.DAYS)
                    .build()
            )
                .url(url).build()
        ) }
            .subscribeOnIo()
            .map(BrandSafetyKeysParser)

    @JvmStatic
    fun trackAdMetric(
        metric: String,
        duration: Long,
        timestamp: Long,
        uniquesDisplayedCount: Int?,
        engagementCount: Int?,
        expandMode: Int?,
        fromBriefing: Boolean
    ): Observable<FlintObject> {
        // The experiment group list is read afresh on every metric call.
        return selectNetwork(fromBriefing).adMetric(
            metric,
            duration,
            timestamp,
            uniquesDisplayedCount,
            engagementCount,
            expandMode,
            ExperimentsManager.getExperimentGroupList()
        )
    }

    /**
     * Each value emitted by EnvelopeRepository.envelopeIds() starts its own ad query through
     * flatMap. Every resulting ad object is passed to DebugAdLogger before it reaches the
     * subscriber.
     */
    @JvmStatic
    fun queryAds(
        sectionId: String,
        count: Int,
        campaign_id: String?,
        adgroup_id: String?,
        publisher_id: Long?,
        exceptId: Int?,
        format: String?,
        inFeedVideoEnabled: Boolean?,
        fromBriefing: Boolean,
        publisherSponsored: Boolean,
        targetingAttributes: Map<String, Any>?,
        recycledAdCampaign: Boolean = true,
        environment: String? = null
    ): Observable<FlintObject> {
        campaign_id?.let { campaignId ->
            adQueryCallback?.let { callback ->
                publisher_id?.let {
                    adgroup_id?.let { adgroupId ->
                        callback(campaignId, adgroupId)
                    }
                }
            }
        }
        return adQueryOverride?.invoke()
            ?: EnvelopeRepository.envelopeIds().flatMap { envelopeId ->
                selectNetwork(fromBriefing).adQuery(
                    sectionId,
                    count,
                    FlintOverrides.adOverride,
                    FlintOverrides.orderOverride,
                    campaign_id,
                    adgroup_id,
                    publisher_id,
                    exceptId,
                    FlipboardManager.instance.networkManager.connectionType(),
                    format,
                    inFeedVideoEnabled,
                    if (!(VideoPlayerHelper.canShowVideo()) || !recycledAdCampaign) {
                        "never"
                    } else {
                        // "never" is sent when video cannot be shown or when recycled campaigns
                        // are turned off. In every other case this argument is null.
                        null
                    },
                    ExperimentsManager.getExperimentGroupList(),
                    publisherSponsored,
                    ConsentManager.ccpaConsent,
                    environment,
                    ConsentManager.gdprConsent,
                    targetingAttributes?.let { with(AdHelper) { it.toQueryString() } },
                    LocationTopics.lastLocation?.latitude,
                    LocationTopics.lastLocation?.longitude,
                    envelopeId.nullIfBlank()?.let { "selmemex.com,$it" }
                )
            }.doOnNext(DebugAdLogger)
    }

    /**
     * This service is built from a copy of the shared client with a fixed base URL instead of
     * FlintOverrides.baseUrl.
     */
    private object AdApiNetworkProvider : () -> FlintNetwork {

        override fun invoke(): FlintNetwork {
            val ok = FlipboardManager.instance.networkManager.httpClient.newBuilder()
            return buildRetrofit(ok.build(), "https://adapi.example/").build()
                .create(FlintNetwork::class.java)
        }
    }

    private object BriefingNetworkProvider : () -> FlintNetwork {

        override fun invoke(): FlintNetwork {
            val ok = FlipboardManager.instance.networkManager.httpClient.newBuilder()
            // OkHttp runs application interceptors in the order they were added. Because the
            // tracking interceptor comes last, it records the URL after both of the earlier
            // interceptors have added their parameters.
            with(ok.interceptors()) {
                add(adIdInterceptor)
                add(userIdInterceptor)
                add(briefingTokenInterceptor)
            }
            return buildRetrofit(ok.build()).build().create(FlintNetwork::class.java)
        }
    }

    private object AdNetworkProvider : () -> FlintNetwork {

        override fun invoke(): FlintNetwork {
            val ok = FlipboardManager.instance.networkManager.httpClient.newBuilder()
            with(ok.interceptors()) {
                add(adIdInterceptor)
                add(versionInterceptor)
                add(briefingTokenInterceptor)
            }
            return buildRetrofit(ok.build()).build().create(FlintNetwork::class.java)
        }
    }

    private object BrandSafetyClientProvider : () -> OkHttpClient {

        override fun invoke(): OkHttpClient {
            val ok = FlipboardManager.instance.networkManager.httpClient.newBuilder()
            with(ok) {
                // The cache is 10 * 1024 * 1024 = 10,485,760 bytes, kept in the private
                // "brand-safety-cache" app directory.
                cache(Cache(FlipboardManager.instance.context.getDir("brand-safety-cache",
                    Context.MODE_PRIVATE), (10 * 1024 * 1024).toLong()))
            }
            return ok.build()
        }
    }

    private object BrandSafetyKeysParser : Function<Call, BrandSafetyKeys> {

        override fun apply(call: Call): BrandSafetyKeys {
            // use closes the response even when parsing throws. If the body is missing or parses
            // to null, an empty BrandSafetyKeys is returned, so the stream still emits a value.
            return call.execute().use { response ->
                JsonHelper.fromJson(response.body?.byteStream(), BrandSafetyKeys::class.java)
                    ?: BrandSafetyKeys()
            }
        }
    }

    private object DebugAdLogger : Consumer<FlintObject> {

        /**
         * The log entry is written only when the current user's id is in the debug-user list and
         * the object serializes to non-null JSON.
         */
        override fun accept(flintObject: FlintObject) {
            // send the ad received object to Crashlytics for logging, only for debug users
            if (FeatureFlags.getDebugUsers()
                    .contains(FlipboardManager.instance.currentUser.userId)
            ) {
                flintObject.toJson()?.let { json ->
                    FirebaseCrashlytics.getInstance().log("Flint Ad Received - $json")
                }
            }
        }
    }

    /**
     * This is a plain val, unlike the lazy providers. That works because the providers run after
     * the object is initialized, and only then do they read this interceptor.
     */
    private val adIdInterceptor = object : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val urlBuilder = chain.request().url.newBuilder()
            urlBuilder.addQueryParameter("locale", Locale.getDefault().toString())
            urlBuilder.addQueryParameter("device", FlipboardManager.instance.apiClient.deviceId)
            urlBuilder.addQueryParameter("model", FlipboardManager.instance.apiClient.manufacturerModel)
            urlBuilder.addQueryParameter("udid", FlipboardManager.instance.udid)
            urlBuilder.addQueryParameter("os_version", "${Build.VERSION.RELEASE}/${Build.VERSION.SDK_INT}")

            // Try a few times to get the advertising Id synchronously
            if (advertisingId == null && adIdFailures < 3) {
                try {
                    val ai = AdvertisingIdClient.getAdvertisingIdInfo(FlipboardManager.instance.lazyContext)
                    if (ai != null) {
                        limitAdTracking = ai.isLimitAdTrackingEnabled
                        advertisingId = ai.id
                    }
                } catch (e: Exception) {
                    if (Logger.MAIN.isEnabled) {
                        Log.w(Logger.tag, "Play Services not available", e)
                    }
                    adIdFailures++
                }
            }

            // Both advertising parameters are added only after an id has been obtained.
            // limit_ad_tracking carries the flag that was read along with the id.
            advertisingId?.let {
                if (limitAdTracking) {
                    // if tracking limited, use empty UUID
                    urlBuilder.addQueryParameter("advertising_id", UUID(0, 0).toString())
                } else {
                    // otherwise use real value
                    urlBuilder.addQueryParameter("advertising_id", it)
                }
                urlBuilder.addQueryParameter("limit_ad_tracking", limitAdTracking.toString())
            }

            val requestBuilder =
                chain.request().newBuilder().url(urlBuilder.build()).also {
                    // The User-Agent header is added only when the http.agent system property is
                    // set and the formatter returns non-null.
                    System.getProperty("http.agent")?.let {
                        formatFlipboardAndroidUserAgent(it)
                    }?.let { userAgent ->
                        it.addHeader("User-Agent", userAgent)
                    }
                }
            return chain.proceed(requestBuilder.build())
        }
    }

    private val briefingTokenInterceptor = object : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val req = chain.request()
            // The full request URL, with any earlier interceptors' parameters, is recorded in the
            // crash info before the request proceeds.
            FlipboardManager.instance.crashInfo.trackNetworkUrl(req.url.toString())

            return chain.proceed(req)
        }
    }

    /**
     * These interceptors are created on first use, which happens when the ad or briefing service
     * is first built.
     */
    private val userIdInterceptor by lazy(UserIdInterceptorProvider)
    private val versionInterceptor by lazy(VersionInterceptorProvider)

    private object VersionInterceptorProvider : () -> VersionInterceptorProvider.VersionInterceptor {

        override fun invoke(): VersionInterceptor = VersionInterceptor()

        class VersionInterceptor : Interceptor {

            override fun intercept(chain: Interceptor.Chain): Response {
                val urlBuilder = chain.request().url.newBuilder()
                // addQueryParameter appends rather than replaces, so a user_id already in the URL
                // would be sent twice.
                urlBuilder.addQueryParameter("user_id", FlipboardManager.instance.currentUser.userId)
                urlBuilder.addQueryParameter("ver", FlipboardManager.instance.versionName)
                return chain.proceed(
                    chain.request().newBuilder().url(urlBuilder.build()).build()
                )
            }
        }
    }

    private object UserIdInterceptorProvider : () -> UserIdInterceptorProvider.UserIdInterceptor {

        override fun invoke(): UserIdInterceptor = UserIdInterceptor()

        class UserIdInterceptor : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val urlBuilder = chain.request().url.newBuilder()
                // Both providers are called on every request, so a later change to userIdProvider
                // or appVersionProvider takes effect on the next call. user_id_type is added even
                // when no user id is available.
                userIdProvider?.invoke()?.let {
                    urlBuilder.addQueryParameter("user_id", it)
                }
                appVersionProvider?.invoke()?.let {
                    urlBuilder.addQueryParameter("app_version", it)
                }
                urlBuilder.addQueryParameter("user_id_type", "flipboard_briefing_access_token")

                return chain.proceed(
                    chain.request().newBuilder()
                    .url(urlBuilder.build()).build()
                )
            }
        }
    }

    /**
     * These three fields are written only inside the advertising-id interceptor and are read by
     * every request that passes through it.
     */
    @Volatile
    private var advertisingId: String? = null
    private var limitAdTracking: Boolean = false
    private var adIdFailures = 0

    /**
     * This is read by the briefing user-id interceptor. While it is null, no user_id parameter is
     * sent.
     */
    var userIdProvider: (() -> String?)? = null

    /**
     * This works like userIdProvider, but for the app_version parameter.
     */
    var appVersionProvider: (() -> String?)? = null

    private var adQueryOverride: (() -> Observable<FlintObject>?)? = null

    private var adQueryCallback: ((String, String) -> Observable<FlintObject>?)? = null
}
