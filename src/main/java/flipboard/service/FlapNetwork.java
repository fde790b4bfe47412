/*
 * Declares, as a Retrofit service interface, the HTTP calls a client makes to one API: accounts
 * and login, comments, likes, follows and blocks, boards, magazines, community groups, carousel
 * favorites, search, feeds and static files. Retrofit generates the implementation. Each method's
 * annotations map its arguments onto the path, query string, form fields, headers or body of one
 * request, and the return type decides how the reply arrives. Most methods return an RxJava
 * Observable that runs the call on subscription and emits the converted body. A few return raw
 * bodies, full Response objects or a Call, and many endpoints are shared by several methods that
 * fill different parameter sets.
 */
package flipboard.service;

import flipboard.galleNex.GalleNexResponse;
import flipboard.model.AdReportingBodyFlapWrapper;
import flipboard.model.BoardsResponse;
import flipboard.model.CommentaryResult;
import flipboard.model.CommunityListResult;
import flipboard.model.ConfigContentGuide;
import flipboard.model.EditorialBoards;
import flipboard.model.FeedItem;
import flipboard.model.FeedItemStream;
import flipboard.model.FlapObjectResult;
import flipboard.model.LengthenURLResponse;
import flipboard.model.ListStoryboardsResponse;
import flipboard.model.MagazineListResult;
import flipboard.model.MentionLink;
import flipboard.model.MyListResult;
import flipboard.model.SearchResultStream;
import flipboard.model.UserCommsResponse;
import flipboard.model.UserInfo;
import flipboard.model.UserListResult;
import flipboard.model.UserState;
import flipboard.model.flapresponse.AdReportResponse;
import flipboard.model.flapresponse.AddFavoritesResponse;
import flipboard.model.flapresponse.BlockedUsersResponse;
import flipboard.model.flapresponse.CheckEmailResponse;
import flipboard.model.flapresponse.CheckUsernameResponse;
import flipboard.model.flapresponse.ContentGuideResponse;
import flipboard.model.flapresponse.ContributorsResponse;
import flipboard.model.flapresponse.CustomizeBoardResponse;
import flipboard.model.flapresponse.FavoritesResponse;
import flipboard.model.flapresponse.FlipboardBaseResponse;
import flipboard.model.flapresponse.NearbyLocationResponse;
import flipboard.model.flapresponse.RecommendedBoards;
import flipboard.model.flapresponse.ShortenSectionResponse;
import flipboard.model.flapresponse.ShortenURLResponse;
import flipboard.model.flapresponse.UnreadNotificationsResponse;

import java.util.List;
import java.util.Map;
import java.util.Set;

import io.reactivex.rxjava3.core.Observable;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface FlapNetwork {
    @GET("v1/flipboard/checkEmail/{uid}")
    Observable<CheckEmailResponse> checkEmail(@Query("email") String email);

    @GET("v1/flipboard/checkUsername/{uid}")
    Observable<CheckUsernameResponse> checkUsernameAvailability(@Query("username") String username);

    /**
     * Each id in oids becomes its own oid parameter, so two ids give oid=a&oid=b and an empty list
     * sends none. The boolean is sent as the text true or false.
     */
    @GET("v1/social/commentary/{uid}")
    Observable<CommentaryResult<FeedItem>> commentary(@Query("oid") List<String> oids, @Query("global") boolean global);

    @GET("v1/curator/contributorMagazines/{uid}")
    Observable<MagazineListResult> getContributorMagazines(@Query("contributorid") String contributorId);

    @GET("v1/static/editorialBoards.json")
    Observable<EditorialBoards> getEditorialBoards(@Query("locale") String locale);

    /**
     * The leading slash makes this path resolve from the host root, dropping any path prefix the
     * base URL carries. The relative paths used elsewhere keep that prefix.
     */
    @GET("/v1/users/edu")
    Observable<UserCommsResponse> getEdus();

    /**
     * Varargs expand like a list, so getUserCommsById("a", "b") sends edu_id=a&edu_id=b. With no
     * ids the request is the same as getEdus.
     */
    @GET("/v1/users/edu")
    Observable<UserCommsResponse> getUserCommsById(@Query("edu_id") String... eduIds);

    /**
     * The fixed type=user stays in the URL and revision is appended after it. A null revision is
     * left out.
     */
    @GET("v1/social/getState/{uid}?type=user")
    Observable<UserState> getUserState(@Query("revision") Integer revision);

    /**
     * Recording a preference and undoing it both go through this one call, and the undo flag tells
     * them apart. ts is sent as its decimal digits.
     */
    @GET("v1/flipboard/negativePreferences/{uid}")
    Observable<FlapObjectResult> negativePreferences(@Query("type") String type, @Query("entity") String entity, @Query("context") String context, @Query("ts") long timestamp, @Query("undo") boolean undo);

    @FormUrlEncoded
    @POST("v1/flipboard/connectWithSSOWithToken/{uid}")
    Observable<UserInfo> connectWithSsoToken(@Field("service") String serviceName, @Field("access_token") String token, @Field("tokenType") String tokenType, @Field("api_server_url") String api_server_url);

    /**
     * Posts to the same createBoard path that createBoard reaches with GET. Here title,
     * description and each addSection entry travel as form fields rather than query parameters.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/createBoard/{uid}")
    Observable<BoardsResponse> createBagBoard(@Field("title") String title, @Field("description") String description, @Field("addSection") List<String> addSection);

    @FormUrlEncoded
    @POST("v1/curator/galleNex/{uid}")
    Observable<GalleNexResponse> galleNex(@Field("title") String title, @Field("description") String description, @Field("magazineVisibility") String visibility);

    @FormUrlEncoded
    @POST("v1/flipboard/updateAccount/{uid}")
    Observable<UserInfo> updateUserEmail(@Field("email") String email, @Field("password") String password);

    /**
     * Shares updateAccountProfile with updateUserProfilePrivacy and updateActivityPubFederation,
     * and each of them sends only its own fields. Null strings here are left out of the form, so
     * one profile value can be sent without the others.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    Observable<UserInfo> updateUserProfile(@Field("realName") String name, @Field("image") String imageUrl, @Field("description") String bio, @Field("username") String username, @Field("generateUsername") boolean isNewUser);

    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    Observable<UserInfo> updateUserProfilePrivacy(@Field("privateProfile") boolean isProfilePrivate);

    /**
     * The Content-Encoding header only labels the body, so the caller must pass bytes that are
     * already deflate-compressed. The Content-Type given here replaces the media type of the
     * RequestBody. userid and revision go in the query string even though this is a POST.
     */
    @Headers({"Content-Encoding: deflate", "Content-Type: application/x-www-form-urlencoded;charset=UTF-8"})
    @POST("v1/social/putState/{uid}?type=user")
    Observable<UserState> putUserState(@Query("userid") long userId, @Query("revision") Integer revision, @Body RequestBody body);

    /**
     * Same updateFeed path as getRelatedStories, with nostream=true and limit=10 fixed in the URL.
     * The reply is converted to a FeedItemStream instead of being returned raw.
     */
    @GET("v1/users/updateFeed/{uid}?&nostream=true&limit=10")
    Observable<FeedItemStream> getFlapTopicsForWelnetix(@Query("sections") String sections);

    /**
     * Returns the body unparsed, so the caller reads the ResponseBody and closes it itself.
     */
    @GET("v1/users/updateFeed/{uid}")
    Observable<ResponseBody> getRelatedStories(@Query("sections") String sections);

    @GET("v1/community/member/{uid}")
    Observable<CommunityListResult> getUserCommunityGroups(@Query("ownerid") String ownerId);

    /**
     * Joining and leaving mirror each other: both use GET with the group in target and reply with
     * a CommunityListResult.
     */
    @GET("v1/community/join/{uid}")
    Observable<CommunityListResult> joinCommunityGroup(@Query("target") String target);

    @GET("v1/community/unjoin/{uid}")
    Observable<CommunityListResult> leaveCommunityGroup(@Query("target") String target);

    @GET("v1/curator/magazines/{uid}")
    Observable<MagazineListResult> getUserMagazines(@Query("ownerid") String ownerId);

    /**
     * The dotted name event_data.rootTopic is sent literally as the form key, dots included.
     */
    @FormUrlEncoded
    @POST("v1/social/shortenSection/{uid}")
    Observable<ShortenSectionResponse> shortenSection(@Field("sectionid") String sectionId, @Field("title") String title, @Field("imageURL") String imageUrl, @Field("createAction") String createAction, @Field("event_data.rootTopic") String rootTopic);

    @GET("v1/flipboard/createBoard/{uid}")
    Observable<BoardsResponse> createBoard(@Query("title") String title, @Query("rootTopic") String rootTopic, @Query("addSection") List<String> addSection);

    /**
     * encoded = true inserts authEndpoint without percent-encoding, so a value such as
     * v1/users/xauthLogin keeps its slashes and fills several path segments. Every map entry
     * becomes a form field, and password is added after them. A null key or value in the map makes
     * Retrofit throw while building the request.
     */
    @FormUrlEncoded
    @POST("{authEndpoint}/{uid}")
    Observable<UserInfo> loginService(@Path(value = "authEndpoint", encoded = true) String authEndpoint, @FieldMap Map<String, String> data, @Field("password") String password);

    @Multipart
    @PUT
    Observable<Response<ResponseBody>> uploadAdDataToS3(@Url String url, @Header("Cookie") Set<String> cookies, @Part("screenshot.jpg") RequestBody s3DataPng, @Part("ad.json") RequestBody s3DataJson, @Part("metadata.json") RequestBody s3Metadata);

    /**
     * The conditional headers let the server answer 304 Not Modified while etag or date still
     * match, which the caller sees in the Response code. Null headers are not sent, so passing
     * both as null requests the full file. Map entries are appended as extra query parameters.
     */
    @GET("v1/static/{fileName}")
    Observable<Response<ResponseBody>> downloadStaticFile(@Path("fileName") String f, @Header("If-None-Match") String etag, @Header("If-Modified-Since") String ifModifiedDate, @Query("lang") String lang, @Query("locale") String locale, @QueryMap Map<String, Object> flipboardMetadata);

    /**
     * Fetches the static contentGuide file with premium=1 fixed in the query and parses the body
     * into ConfigContentGuide.
     */
    @GET("v1/static/contentGuide.json?premium=1")
    Observable<ConfigContentGuide> fetchPremiumContentGuide();

    /**
     * Builds the same request as downloadStaticFile without the metadata map, but returns a
     * Retrofit Call. The caller picks between execute on the current thread and enqueue. A Call
     * runs only once and must be cloned to repeat it.
     */
    @GET("v1/static/{fileName}")
    Call<ResponseBody> fetchStaticFile(@Path("fileName") String f, @Header("If-None-Match") String eTag, @Header("If-Modified-Since") String ifModifiedSinceDate, @Query("lang") String lang, @Query("locale") String locale);

    @GET("v1/packages/listPackages/{uid}")
    Observable<ListStoryboardsResponse> getStoryboardsList();

    /**
     * This POST has no body parameter, so Retrofit sends an empty body. The fixed nostream and
     * flushCache parameters precede sections in the query.
     */
    @POST("v1/users/updateFeed/{uid}?nostream=1&flushCache=1")
    Observable<FeedItemStream> getForYouRecommendations(@Query("sections") String topic);

    @GET("v1/flipboard/boards/{uid}")
    Observable<BoardsResponse> getAllBoards();

    /**
     * version goes in the query string and the section details go in the form body. addFavorites
     * posts to the same path with a list of sections instead.
     */
    @FormUrlEncoded
    @POST("v1/userstate/addCarouselFavorites/{uid}")
    Observable<AddFavoritesResponse> addFavorite(@Query("version") int version, @Field("sectionId") String sectionId, @Field("title") String sectionTitle, @Field("imageURL") String imageUrl);

    /**
     * Each serviceUserid entry becomes a separate parameter, so one call can cover several users.
     * unblock takes the same arguments on its own path.
     */
    @GET("v1/social/block/{uid}")
    Observable<FlapObjectResult> block(@Query("serviceUserid") List<String> serviceUserid, @Query("service") String service);

    @GET("v1/social/blocks/{uid}")
    Observable<BlockedUsersResponse> blocks(@Query("service") String service);

    @FormUrlEncoded
    @POST("v1/flipboard/changePassword/{uid}")
    Observable<FlipboardBaseResponse> changePassword(@Field("password") String currentPassword, @Field("newPassword") String newPassword);

    /**
     * Retrofit's string converter turns each MentionLink into text, sent as a repeated link field.
     * force travels in the URL query while the rest goes in the form body, and a null parent
     * leaves that field out.
     */
    @FormUrlEncoded
    @POST("v1/social/reply/{uid}")
    Observable<FlapObjectResult<Map<String, Object>>> comment(@Field("oid") String oid, @Field("text") String text, @Field("link") List<MentionLink> links, @Field("parent") String parent, @Query("force") boolean force);

    /**
     * token goes in an SL-Token header rather than the form, and a null token sends no header.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/connect/{uid}")
    Observable<UserInfo> connect(@Field("email") String email, @Field("realName") String realName, @Field("password") String password, @Field("image") String image, @Field("from") String from, @Header("SL-Token") String token);

    @GET("v1/flipboard/customizeBoard/{uid}")
    Observable<CustomizeBoardResponse> customizeBoard(@Query("topicId") String topicId);

    @GET("v1/flipboard/deactivate/{uid}")
    Observable<FlipboardBaseResponse> deactivate(@Query("password") String password);

    /**
     * Each id is sent as a separate boardId parameter; an empty list sends none.
     */
    @GET("v1/flipboard/deleteBoards/{uid}")
    Observable<FlipboardBaseResponse> deleteBoards(@Query("boardId") List<String> boardIds);

    /**
     * flagComment, flagItem, flagMagazine and flagUser all call flagItem and differ only in which
     * parameters they fill. flagUser fixes type=reportUser in its path.
     */
    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagComment(@Query("oid") String itemid, @Query("section") String sectionid, @Query("url") String itemUrl, @Query("type") String type, @Query("commentid") String commentId, @Query("fuid") String flagFuid);

    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagItem(@Query("oid") String itemId, @Query("section") String sectionId, @Query("url") String itemUrl, @Query("type") String type);

    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagMagazine(@Query("section") String sectionId, @Query("type") String type);

    @GET("v1/social/flagItem/{uid}?type=reportUser")
    Observable<FlipboardBaseResponse> flagUser(@Query("fuid") String userId, @Query("section") String sectionId);

    /**
     * username is sent alongside the id list. unfollow takes the same three arguments on its own
     * path.
     */
    @GET("v1/social/follow/{uid}")
    Observable<FlapObjectResult> follow(@Query("serviceUserid") List<String> serviceUserid, @Query("service") String service, @Query("username") String username);

    @GET("v1/social/activity/{uid}")
    Observable<CommentaryResult<FeedItem>> getActivity(@Query("oid") List<String> itemIds);

    /**
     * Unlike getActivity, this returns the result object itself rather than an Observable, so the
     * reply is waited for on the calling thread. The raw CommentaryResult type carries no FeedItem
     * type argument.
     */
    @GET("v1/social/activity/{uid}")
    CommentaryResult getActivityBlocking(@Query("oid") List<String> itemIds);

    /**
     * Same boards path as getAllBoards, narrowed by boardIds. That argument is a single string,
     * unlike the list parameters used elsewhere.
     */
    @GET("v1/flipboard/boards/{uid}")
    Observable<BoardsResponse> getBoardInfo(@Query("boardIds") String boardIds);

    /**
     * This form sends no limit or pageKey; the overload after it adds both.
     */
    @GET("v1/social/comments/{uid}")
    Observable<CommentaryResult<FeedItem>> getComments(@Query("oid") String oid);

    /** A page of at most limit comments, from where pageKey (null for the first page) says; the reply names the next page's key. */
    @GET("v1/social/comments/{uid}")
    Observable<CommentaryResult<FeedItem>> getComments(@Query("oid") String oid, @Query("limit") int limit, @Query("pageKey") String pageKey);

    @GET("v1/flipboard/sectionContentGuide/{uid}")
    Observable<ContentGuideResponse> getContentGuide(@Query("section") String sectionid);

    /**
     * The fixed filter=experts is the only difference from getCommunityGroupMembers. Both page
     * with limit and pageKey, and a null pageKey is left out.
     */
    @GET("v1/community/members/{uid}?filter=experts")
    Observable<ContributorsResponse> getCommunityGroupExperts(@Query("target") String entityId, @Query("limit") int limit, @Query("pageKey") String pagekey);

    @GET("v1/community/members/{uid}")
    Observable<ContributorsResponse> getCommunityGroupMembers(@Query("target") String entityId, @Query("limit") int limit, @Query("pageKey") String pagekey);

    @GET("v1/userstate/getCarouselFavorites/{uid}")
    Observable<FavoritesResponse> getFavorites(@Query("version") int version, @Query("localTime") long time);

    @GET("v1/social/followers/{uid}?service=flipboard")
    Observable<UserListResult> getFollowers(@Query("serviceUserid") String userId, @Query("pageKey") String pageKey);

    @GET("v1/social/getMyThanksLists/{uid}")
    Observable<MyListResult> getMyThanksLists(@Query("pageKey") String pageKey);

    /**
     * Reuses the getMyFlipboardLists path with pageKey=local fixed. lat and lon are sent as Java
     * double strings, so 40.5 becomes lat=40.5.
     */
    @GET("v1/social/getMyFlipboardLists/{uid}?pageKey=local")
    Observable<NearbyLocationResponse> getNearbyLocations(@Query("lat") double lat, @Query("lon") double lon);

    @GET("v1/flipboard/recommendBoards/{uid}?injectLocal=true")
    Observable<RecommendedBoards> getRecommendedBoards();

    /**
     * The only argument is in the query, so this POST goes out with an empty body. unlikeItem is
     * built the same way.
     */
    @POST("v1/social/like/{uid}")
    Observable<FlapObjectResult> likeItem(@Query("oid") String itemId);

    @POST("v1/users/updateFeed/{uid}")
    @Streaming
    Observable<ResponseBody> loadMoreForFeed(
            @Query("sections") String sectionIds,
            @Query("limit") int limit,
            @Query(value = "pageKey", encoded = true) String pageKey,
            @Query("ngl") boolean useNGL);

    /**
     * forgetCurrentAccount is a boxed Boolean, so null omits the field while true or false sends
     * it.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/login/{uid}")
    Observable<UserInfo> login(@Field("username") String username, @Field("password") String password, @Field("forgetCurrentAccount") Boolean forgetCurrentAccount);

    /**
     * Unlike the path-based loginService overload, this one always posts to xauthLogin. It adds a
     * loginService field after the map entries and the password.
     */
    @FormUrlEncoded
    @POST("v1/users/xauthLogin/{uid}")
    Observable<UserInfo> loginService(@FieldMap Map<String, String> data, @Field("password") String password, @Field("loginService") String loginService);

    @FormUrlEncoded
    @POST("v1/flipboard/loginWithToken/{uid}")
    Observable<UserInfo> loginServiceWithToken(@Field("service") String serviceName, @Field("access_token") String token, @Field("tokenType") String tokenType);

    /**
     * The path ends in a literal 0 instead of {uid}, and email and token travel in the query of a
     * POST with an empty body. requestMagicLink likewise has no uid segment.
     */
    @POST("v1/flipboard/loginWithMagicLink/0")
    Observable<UserInfo> loginWithMagicLink(@Query("email") String email, @Query("token") String token);

    @FormUrlEncoded
    @POST("v1/flipboard/loginWithSSOWithToken/{uid}")
    Observable<UserInfo> loginWithSsoToken(@Field("service") String serviceName, @Field("access_token") String token, @Field("tokenType") String tokenType, @Field("api_server_url") String api_server_url);

    /**
     * Returns Observable<Object>, so the reply is converted without a model type.
     */
    @POST("v1/flipboard/logout/{uid}")
    Observable<Object> logout(@Query("userid") String userId);

    @GET("v1/curator/magazineContributors/{uid}")
    Observable<ContributorsResponse> magazineContributors(@Query("sectionid") String sectionid);

    /**
     * The reply stays a generic map rather than a model class.
     */
    @GET("v1/curator/removeContributor/{uid}")
    Observable<Map<String, Object>> removeContributor(@Query("target") String magazineTarget, @Query("contributorid") String contributorId);

    @GET("v1/curator/acceptContributorInvite/{uid}")
    Observable<FlipboardBaseResponse> acceptContributorInvite(@Query("target") String magazineTarget, @Query("inviteToken") String inviteToken);

    @FormUrlEncoded
    @POST("v1/userstate/moveCarouselFavorite/{uid}")
    Observable<FlapObjectResult> moveFavorite(@Query("version") int version, @Field("fromIndex") int fromIndex, @Field("toIndex") int toIndex);

    @FormUrlEncoded
    @POST("v1/curator/moveMagazineAfterMagazine/{uid}")
    Observable<FlapObjectResult> moveMagazine(@Field("moveId") String magazineId, @Field("anchorId") String afterMagazineId);

    @FormUrlEncoded
    @POST("v1/social/lengthenURL/{uid}")
    Observable<LengthenURLResponse> lengthenURL(@Field("url") String url);

    /**
     * Shares its path with removeOptOutCarouselFavorite. This one sends addSections and the other
     * sends removeSections, with each element as its own form field.
     */
    @FormUrlEncoded
    @POST("v1/userstate/optoutCarouselFavorite/{uid}")
    Observable<FavoritesResponse> optOutCarouselFavorite(@Field("addSections") Iterable<String> addSections);

    /**
     * The parameter named flipboard supplies the value of the service field.
     */
    @FormUrlEncoded
    @POST("v1/social/unreadCount/{uid}")
    Observable<UnreadNotificationsResponse> getUnreadCount(@Field("service") String flipboard);

    /**
     * As in loadMoreForFeed, the body is streamed unbuffered and the reader must close it. Each
     * map entry is appended to the query after the named parameters, and body is posted with its
     * own content type. A null map value makes request building fail.
     */
    @POST("v1/users/updateFeed/{uid}")
    @Streaming
    Observable<ResponseBody> refreshFeeds(
            @Query("sections") String sections,
            @Query("wasAutoRefresh") boolean wasAutoRefresh,
            @Query("limit") int limit,
            @Query("coverSections") String coverSections,
            @Query("ngl") boolean useNGL,
            @QueryMap Map<String, Object> flipboardMetadataMap,
            @Body RequestBody body);

    @GET("v1/social/registerNotification/{uid}")
    Observable<FlapObjectResult> registerNotificationToken(@Query("registrationId") String registrationToken);

    @FormUrlEncoded
    @POST("v1/social/replyRemove/{uid}")
    Observable<FlapObjectResult<Map<String, Object>>> removeComment(@Field("oid") String oid, @Field("target") String target);

    /**
     * Each section id becomes a repeated sections form field, with version in the query as in
     * addFavorites.
     */
    @FormUrlEncoded
    @POST("v1/userstate/removeCarouselFavorites/{uid}")
    Observable<FlapObjectResult> removeFavorites(@Query("version") int version, @Field("sections") List<String> sectionids);

    @FormUrlEncoded
    @POST("v1/userstate/optoutCarouselFavorite/{uid}")
    Observable<FavoritesResponse> removeOptOutCarouselFavorite(@Field("removeSections") Iterable<String> removeSections);

    /**
     * The Retrofit converter serializes the wrapper object into the request body, while queryId,
     * section, type and needsSignedUrl go in the query.
     */
    @POST("v1/social/flagAd/{uid}")
    Observable<AdReportResponse> reportAd(@Query("queryId") String queryId, @Query("section") String section, @Query("type") String type, @Query("needsSignedUrl") boolean needsSignedUrl, @Body AdReportingBodyFlapWrapper adInfoString);

    @POST("v1/flipboard/requestMagicLink")
    Observable<FlapObjectResult> requestMagicLink(@Query("email") String email);

    /**
     * Returns the search reply unparsed. The other sectionSearch methods fix categories=medium2,
     * and the two with nostream=true get a parsed SearchResultStream.
     */
    @GET("v1/social/sectionSearch/{uid}")
    Observable<ResponseBody> sectionFullSearch(@Query("q") String searchString);

    /**
     * A null aggregateResultCount is left out of the query.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    Observable<SearchResultStream> sectionSearch(@Query("q") String q, @Query("aggregate_result_count") Integer aggregateResultCount);

    @GET("v1/social/sectionSearch/{uid}?categories=medium2")
    Observable<ResponseBody> sectionSearchByType(@Query("q") String searchString, @Query("see_more") String seeMoreType);

    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    Observable<SearchResultStream> sectionSearchSeeMore(@Query("q") String q, @Query("see_more") String seeMoreType);

    /**
     * editMagazine takes key and value pairs. Here the key is fixed in the path and the single
     * value comes from the argument.
     */
    @GET("v1/curator/editMagazine/{uid}?key=magazinePinnedItem")
    Observable<FlipboardBaseResponse> setMagazinePinnedItem(@Query("target") String target, @Query("value") String value);

    @GET("v1/social/share/{uid}")
    Observable<FlapObjectResult<Object>> share(@Query("oid") String itemId);

    @FormUrlEncoded
    @POST("v1/social/shortenURL/{uid}")
    Observable<ShortenURLResponse> shortenURL(@Field("url") String url, @Field("oid") String itemId);

    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    Observable<UserInfo> updateActivityPubFederation(@Field("apEnabled") boolean enabled);

    /**
     * All updateBoard methods call one path and differ only in which parameters they fill. Lists
     * expand into one repeated parameter per element, empty lists add nothing, and the int version
     * is always sent.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardAddAndRemoveExclusionsAndRanking(@Query("boardId") String boardId, @Query("addExclusion") List<String> excludedSectionsToAdd, @Query("removeExclusion") List<String> excludedSectionsToRemove, @Query("ranking") String rankingString, @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardAddAndRemoveSections(@Query("boardId") String boardId, @Query("addSection") List<String> sectionsToAdd, @Query("removeSection") List<String> sectionsToRemove, @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardAddExclusion(@Query("boardId") String boardId, @Query("addExclusion") String excludedSectionToAdd, @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardAddMagazines(@Query("boardId") String boardId, @Query("addMagazines") List<String> magazinesToAdd, @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardAddSection(@Query("boardId") String boardId, @Query("addSection") String sectionToAdd, @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardRemoveSection(@Query("boardId") String boardId, @Query("removeSection") String sectionToRemove, @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardRemoveSectionsAndAddExclusions(@Query("boardId") String boardId, @Query("removeSection") List<String> sectionsToRemove, @Query("addExclusion") List<String> excludedSectionsToAdd, @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardTitleAndDescription (@Query("boardId") String boardId, @Query("title") String title, @Query("description") String description, @Query("version") int version);

    @FormUrlEncoded
    @POST("v1/flipboard/updateEmail/{uid}")
    Observable<FlapObjectResult<String>> updateEmail(@Field("email") String email);

    /**
     * The four keys are fixed in the path and the four value parameters are appended after them in
     * declaration order. Each value therefore sits at the position of its key: visibility, title,
     * description, then the invite flag. Reordering either side breaks this, and a null value is
     * omitted, leaving fewer values than keys.
     */
    @GET("v1/curator/editMagazine/{uid}?key=magazineVisibility&key=title&key=description&key=magazineContributorsCanInviteOthers")
    Observable<FlipboardBaseResponse> updateMagazine(@Query("target") String target, @Query("value") String magazineVisibility, @Query("value") String title, @Query("value") String description, @Query("value") boolean canInviteContributors);

    @GET("v1/social/unblock/{uid}")
    Observable<FlapObjectResult> unblock(@Query("serviceUserid") List<String> serviceUserid, @Query("service") String service);

    @GET("v1/social/unfollow/{uid}")
    Observable<FlapObjectResult> unfollow(@Query("serviceUserid") List<String> serviceUserid, @Query("service") String service, @Query("username") String username);

    @POST("v1/social/unlike/{uid}")
    Observable<FlapObjectResult> unlikeItem(@Query("oid") String itemId);

    /**
     * Unlike registerNotificationToken, this call also sends the user id explicitly.
     */
    @GET("v1/social/unregisterNotification/{uid}")
    Observable<FlapObjectResult> unregisterNotificationToken(@Query("userid") String userId, @Query("registrationId") String registrationToken);

    /**
     * The raw body is posted with the media type it carries, and type=Avatar is fixed in the
     * query.
     */
    @POST("v1/flipboard/uploadImage/{uid}?type=Avatar")
    Observable<FlapObjectResult<String>> uploadAvatarImage(@Body RequestBody body);

    @FormUrlEncoded
    @POST("v1/userstate/addCarouselFavorites/{uid}")
    Observable<AddFavoritesResponse> addFavorites(@Query("version") int version, @Field("sections") List<String> sectionids);

    /**
     * addBookmark and removeBookmark share one path and differ by HTTP method: POST with form
     * fields to add, DELETE with query parameters to remove.
     */
    @POST("v1/social/bookmark/{uid}")
    @FormUrlEncoded
    Observable<FlapObjectResult<Object>> addBookmark(@Field("oid") String oid, @Field("userid") String userId);

    @DELETE("v1/social/bookmark/{uid}")
    Observable<FlapObjectResult<Object>> removeBookmark(@Query("oid") String oid, @Query("userid") String userId);

    /**
     * states and refreshFlipboard are fixed in the URL. revisions is a plain int, so it is always
     * sent.
     */
    @GET("v1/flipboard/userInfo/{uid}?states=user&refreshFlipboard=true")
    Observable<UserInfo> userInfo(@Query("revisions") int revisions);

    @GET("v1/social/vote/{uid}")
    Observable<FlapObjectResult> voteComment(@Query("oid") String oid, @Query("vote") String vote);

    /** Removes the item (by id, or else by its url) from the magazine or group with this target. */
    @GET("v1/social/destroy/{uid}")
    Observable<FlipboardBaseResponse> removeItemFromMagazine(@Query("target") String magazineTarget, @Query("oid") String itemId, @Query("url") String sourceUrl);

    /** Makes the item the cover of the magazine with this target. */
    @GET("v1/curator/editMagazine/{uid}?key=coverItemId")
    Observable<FlipboardBaseResponse> setMagazineCoverItem(@Query("target") String magazineTarget, @Query("value") String itemId);

    /** Deletes the user's magazine with this target. */
    @GET("v1/curator/destroyMagazine/{uid}")
    Observable<FlipboardBaseResponse> destroyMagazine(@Query("target") String magazineTarget);
}
