/*
 * Declares the Retrofit endpoints of the Flint ad service: a form-encoded ad query, a form-encoded
 * metric report, and a GET for promoted collections. Each returns an RxJava Observable of the
 * decoded body. Retrofit builds the implementation, and a null value for any nullable field or
 * query parameter is left out of the request.
 */
package flipboard.service

import flipboard.model.FeedItemStream
import flipboard.model.FlintObject
import io.reactivex.rxjava3.core.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface FlintNetwork {

    /**
     * lat, lon and eids go into the URL query while everything else goes into the form body. Each
     * ab_test entry is sent as its own field pair, and the leading slash resolves the path from
     * the host root of the base URL.
     */
    @FormUrlEncoded
    @POST("/query")
    fun adQuery(
            @Field("feed_id") sectionId: String,
            @Field("page_index") pageIndex: Int,
            @Field("ad_override") adOverride: String?,
            @Field("order_override") orderOverride: String?,
            @Field("impression_value") impressionValue: String?,
            @Field("impression_event") impressionEvent: String?,
            @Field("impression_timestamp") impressionTimestamp: Long?,
            @Field("pages_since_last_ad") pagesSinceLastAd: Int?,
            @Field("connection_type") connectionType: String?,
            @Field("root_topic") rootTopic: String?,
            @Field("refresh") refresh: Boolean?,
            @Field("autoplay_video") autoPlayVideo: String?,
            @Field("ab_test") abTests: List<String>?,
            @Field("ngl") isNgl: Boolean?,
            @Field("ccpa_strings") ccpaStrings: String?,
            @Field("ad_formats") adFormats: String?,
            @Field("gdpr_strings") gdprStrings: String?,
            @Field("cust_params") customParams: String?,
            @Query("lat") lat: Double?,
            @Query("lon") lon: Double?,
            @Query("eids") eids: String?
    ): Observable<FlintObject>

    /**
     * Metric value, duration, timestamp and abTests are required. An empty abTests list sends no
     * ab_test field, and the counts and expand mode are sent only when non-null.
     */
    @FormUrlEncoded
    @POST("/metric")
    fun adMetric(
            @Field("metric_value") metric: String,
            @Field("metric_duration") duration: Long,
            @Field("metric_timestamp") timestamp: Long,
            @Field("num_uniques_displayed") numUniquesDisplayed: Int?,
            @Field("num_engagements") numEngagements: Int?,
            @Field("expand_mode") expandMode: Int?,
            @Field("ab_test") abTests: List<String>
    ): Observable<FlintObject>

    /**
     * A null line item, filter, language or gateway leaves that parameter out of the URL.
     */
    @GET("/ads/content/v1/url")
    fun getAdPromotedCollection(
            @Query("id") id: CharSequence,
            @Query("line_item_id") lineItemId: CharSequence?,
            @Query("filter") filter: CharSequence?,
            @Query("lang") lang: CharSequence?,
            @Query("gateway") gateway: Int?
    ): Observable<FeedItemStream>
}
