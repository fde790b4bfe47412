/*
 * Declares the briefing server's HTTP endpoints for Retrofit: the OAuth token grant, refresh and
 * lookup, the briefing feed in two forms, topics, publisher items, locales, topic subscriptions
 * and push registration. Methods returning Call are run by the caller with execute or enqueue,
 * while those returning Observable go through the RxJava 3 call adapter that FleaClient installs.
 * The access token travels as a query parameter, except on the token endpoints, where the OAuth
 * fields are form-encoded.
 */
package flipboard.boxer.network;

import flipboard.boxer.model.FeedResponse;
import flipboard.boxer.model.LocaleResponse;
import flipboard.boxer.model.PublisherResponse;
import flipboard.boxer.model.TopicsResponse;
import flipboard.model.FeedItemStream;

import io.reactivex.rxjava3.core.Observable;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

public interface Flea {

    /**
     * Authorization-code grant: OAuthManager sends the code it read from the authorize redirect,
     * plus the device udid, and gets a full token with a refresh token back.
     */
    @FormUrlEncoded
    @POST("/oauth/token")
    Call<AccessToken> token(
            @Field("client_id") String clientId,
            @Field("redirect_uri") String redirectUri,
            @Field("grant_type") String grantType,
            @Field("code") String code,
            @Field("flipboard_udid") String flipboardUdid
    );

    @FormUrlEncoded
    @POST("/oauth/tokeninfo")
    Observable<AccessToken> getTokenInfo(@Field("access_token") String accessToken);

    /**
     * Refresh grant on the same path as token; OAuthManager calls it with grant type
     * "refresh_token" when the stored token's expiresAt has passed.
     */
    @FormUrlEncoded
    @POST("/oauth/token")
    Call<AccessToken> refreshToken(
            @Field("grant_type") String grantType,
            @Field("refresh_token") String refreshToken
    );

    @GET("/briefing/feed?schema=briefingPlus&onboarded=1&video=1")
    Observable<FeedItemStream> feedInFlipboardFormat(
            @Query("access_token") String accessToken,
            @Query("count_per_topic") int countPerTopic,
            @Query("topic") List<String> topics,
            @Query("topic_order") String topicOrder,
            @Query("subtopic") List<String> subtopics,
            @Query("endcard_topic_count") Integer endcardTopicCount,
            @Query("fulltext") int fullText
    );

    /** The briefing's topics with their subtopics (older clients). */
    @GET("/briefing/topics")
    Call<TopicsResponse> topics(@Query("access_token") String accessToken);

    /** The briefing feed in its older form: one briefing per topic, in the order asked for. */
    @GET("/briefing/feed")
    Call<FeedResponse> briefingFeed(
            @Query("access_token") String accessToken,
            @Query("topic") List<String> topics,
            @Query("subtopic") List<String> subtopics,
            @Query("endcard_topic_count") Integer endcardTopicCount
    );

    /**
     * PUT with form fields; each topic ID becomes its own repeated "topic" field.
     */
    @FormUrlEncoded
    @PUT("/briefing/subscriptions")
    Call<Object> subscriptions(@Query("access_token") String accessToken, @Field("device") String device, @Field("topic") List<String> topics);

    /** A publisher's latest items. */
    @GET("/briefing/publisher")
    Call<PublisherResponse> publisherItems(@Query("access_token") String accessToken, @Query("feed") String feed);

    /**
     * Returns the locales the briefing supports; FleaClient.getLocales subscribes to it on the io
     * scheduler.
     */
    @GET("/briefing/locales")
    Observable<LocaleResponse> getLocales(
            @Query("access_token") String accessToken
    );

    /**
     * Registers the push token together with the device's current locale, so pushes can follow
     * that locale.
     */
    @FormUrlEncoded
    @PUT("/notification/registration")
    Observable<Object> registerGcmToken(
            @Query("access_token") String accessToken,
            @Field("registration") String registration,
            @Field("locale") String locale
    );

    @FormUrlEncoded
    @HTTP(method = "DELETE", path = "/notification/registration", hasBody = true)
    Observable<Object> unregisterGcmToken(
            @Query("access_token") String accessToken,
            @Field("registration") String registration
    );
}
