package flipboard.service

import ads.VideoPlayerHelper
import app.experiments.ExperimentsManager
import app.json.JsonHelper
import flipboard.model.FlintObject
import io.reactivex.rxjava3.core.Observable
import okhttp3.Interceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Asks the ad server (Flint, at [FlintOverrides.baseUrl]) for the ads of a feed. Requests of the
 * briefing app say so with user_id_type, as its users are known by their briefing token.
 */
object AdRequests {
    private val adNetwork: FlintNetwork by lazy { buildNetwork(false) }
    private val briefingNetwork: FlintNetwork by lazy { buildNetwork(true) }

    private fun buildNetwork(fromBriefing: Boolean): FlintNetwork {
        val client = FlipboardManager.instance.networkManager.httpClient.newBuilder()
            .addInterceptor(Interceptor { chain ->
                val url = chain.request().url.newBuilder()
                    .addQueryParameter("ver", FlipboardManager.instance.versionName)
                if (fromBriefing) {
                    url.addQueryParameter("user_id_type", "flipboard_briefing_access_token")
                }
                chain.proceed(chain.request().newBuilder().url(url.build()).build())
            })
            .build()
        val baseUrl = FlintOverrides.baseUrl.let { if (it.endsWith('/')) it else "$it/" }
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(JsonHelper.gson()))
            .build()
            .create(FlintNetwork::class.java)
    }

    /**
     * Queries the ads for [feedId]. The impression fields report the last ad seen, when the caller
     * has one; [targeting] goes along as the ad unit's custom parameters ("k=v&k2=v2"). Video ads
     * are refused ("never") when video cannot play now or a recycled campaign may not be shown.
     */
    @JvmStatic
    fun fetchAds(
        feedId: String,
        pageIndex: Int,
        impressionValue: String?,
        impressionEvent: String?,
        impressionTimestamp: Long?,
        pagesSinceLastAd: Int?,
        rootTopic: String?,
        refresh: Boolean?,
        fromBriefing: Boolean,
        isNgl: Boolean,
        targeting: Map<String, Any?>?,
        recycledAdCampaign: Boolean,
    ): Observable<FlintObject> {
        val network = if (fromBriefing) briefingNetwork else adNetwork
        return network.adQuery(
            feedId,
            pageIndex,
            FlintOverrides.adOverride,
            FlintOverrides.orderOverride,
            impressionValue,
            impressionEvent,
            impressionTimestamp,
            pagesSinceLastAd,
            if (FlipboardManager.instance.networkManager.isMetered()) "mobile" else "wifi",
            rootTopic,
            refresh,
            if (!VideoPlayerHelper.canShowVideo() || !recycledAdCampaign) "never" else null,
            ExperimentsManager.getExperimentGroupList(),
            isNgl,
            null,
            null,
            null,
            targeting?.entries?.filter { it.value != null }?.joinToString("&") { "${it.key}=${it.value}" },
            null,
            null,
            null,
        )
    }

    /**
     * Reports a metric of an ad (its value as the ad server gave it) with how long it lasted, and
     * how many ads were seen and engaged with, when the caller counts them.
     */
    @JvmStatic
    fun sendMetric(metric: String, duration: Long, uniquesDisplayed: Int?, engagements: Int?, fromBriefing: Boolean = false): Observable<FlintObject> {
        val network = if (fromBriefing) briefingNetwork else adNetwork
        return network.adMetric(metric, duration, System.currentTimeMillis(), uniquesDisplayed, engagements, null, ExperimentsManager.getExperimentGroupList())
    }
}
