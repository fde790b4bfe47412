package com.flipboard.networking.flap

import com.flipboard.data.models.Magazine
import com.flipboard.networking.flap.data.CommentPostResult
import com.flipboard.networking.flap.data.CommentaryResult
import com.flipboard.networking.flap.data.FlapListResponse
import com.flipboard.networking.flap.data.FlapResult
import com.flipboard.networking.flap.data.FlipusResult
import com.flipboard.networking.flap.data.RecommendedFiltersResult
import com.flipboard.networking.flap.data.SearchCategoriesResult
import com.flipboard.networking.flap.data.SearchItemsResult
import com.flipboard.networking.flap.data.StringFlapResult
import com.flipboard.networking.flap.response.BoardResponse
import com.flipboard.networking.flap.response.ErrorResponse
import com.flipboard.networking.flap.response.RssResponse
import kotlinx.serialization.json.JsonElement
import okhttp3.RequestBody
import com.slack.eithernet.ApiResult
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface FlapService {



    /**
     *　v1/social/sectionSearch/{uid}?categories=medium2&nostream=true
     * @param searchQuery     搜索查询
     * @param resultCount
     * @return ApiResult<SearchCategoriesResult, ErrorResponse>
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    suspend fun querySections(
        @Query("q") searchQuery: String,
        @Query("aggregate_result_count") resultCount: Int?
    ):
            ApiResult<SearchCategoriesResult, ErrorResponse>

    /**
     *　v1/social/sectionSearch/{uid}?nostream=true
     * @param searchQuery     搜索查询
     * @param resultCount
     * @return ApiResult<SearchItemsResult, ErrorResponse>
     */
    @GET("v1/social/sectionSearch/{uid}?nostream=true")
    suspend fun queryAllSections(
        @Query("q") searchQuery: String,
        @Query("aggregate_result_count") resultCount: Int?
    ):
            ApiResult<SearchItemsResult, ErrorResponse>

    /**
     *　v1/content/flipus
     * @param url
     * @return ApiResult<FlipusResult, ErrorResponse>
     */
    @GET("v1/content/flipus")
    suspend fun getUrlData(
        @Query("url") url: String
    ): ApiResult<FlipusResult, ErrorResponse>

    /**
     *　/v1/flipboard/findOrAddRssFeed/{uid}
     * @param rssFeedUrl     url
     * @return ApiResult<RssResponse, ErrorResponse>
     */
    @GET("/v1/flipboard/findOrAddRssFeed/{uid}")
    suspend fun findOrAddRssFeed(
        @Query("url") rssFeedUrl: String
    ): ApiResult<RssResponse, ErrorResponse>


    /**
     * 创建看板
     *
     * @return ApiResult<BoardResponse, ErrorResponse>
     */
    @FormUrlEncoded
    @POST("v1/flipboard/createBoard/{uid}")
    suspend fun createBoard(
        @Field("title") title: String, @Field("description") description: String,
        @Field("ranking") ranking: String, @Field("addSection") subsectionIds: List<String>,
        @Field("filter") filter: JsonElement?
    ): ApiResult<BoardResponse, ErrorResponse>

    /**
     * get the boards with the given ids
     *
     * @return ApiResult<BoardResponse, ErrorResponse>
     */
    @GET("v1/flipboard/boards/{uid}")
    suspend fun getBoards(@Query("boardIds") boardIds: String?): ApiResult<BoardResponse, ErrorResponse>


    /**
     * 编辑看板
     *
     * @return ApiResult<BoardResponse, ErrorResponse>
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateBoard/{uid}")
    suspend fun updateBoard(
        @Query("boardId") boardId: String,
        @Query("version") version: Int,
        @Field("title") title: String,
        @Field("description") description: String,
        @Field("ranking") ranking: String,
        @Field("addSection") subsectionIdsToAdd: List<String>,
        @Field("removeSection") subsectionIdsToRemove: List<String>,
        @Field("filter") filter: JsonElement?
    ): ApiResult<BoardResponse, ErrorResponse>


    /**
     * 自定义看板页
     *
     * @return ApiResult<RecommendedFiltersResult, ErrorResponse>
     */
    @POST("/v1/users/boardFilter/{uid}")
    suspend fun getFilterTopicRecommendations(@Query("sections") sectionIds: List<String>):
            ApiResult<RecommendedFiltersResult, ErrorResponse>


    /**
     * disable notifications on the server for the given sections
     *
     * @param sections the sections to disable
     * @return the result of the operation
     */
    @DELETE("v1/bellnotifications/status/{uid}")
    suspend fun setNotificationsDisabled(@Query("rawSections") sections: String):
            ApiResult<FlapResult, ErrorResponse>

    /**
     * enable notifications on the server for the given sections
     *
     * @param sections the sections to enable
     * @return the result of the operation
     */
    @POST("v1/bellnotifications/status/{uid}")
    suspend fun setNotificationsEnabled(@Query("rawSections") sections: String):
            ApiResult<FlapResult, ErrorResponse>

    /**
     * get the magazines subscribed to for notifications
     *
     * @return ApiResult<FlapListResponse<Magazine>, ErrorResponse>
     */
    @GET("v1/bellnotifications/subscriptions/{uid}")
    suspend fun getSubscribedMagazines(): ApiResult<FlapListResponse<Magazine>, ErrorResponse>


    /**
     * get comments for an flap item.
     *
     * @return an object containing the comments for that flap item.
     */
    @GET("v1/social/comments/{uid}")
    suspend fun getComments(
        @Query("oid") socialIds: List<String>,
        @Query("limit") limit: Int,
        @Query("pageKey") pageKey: String? = null,
        @Query("parent") parentCommentId: String? = null
    ): ApiResult<CommentaryResult, ErrorResponse>


    /**
     * Flips are read from the shares endpoint and come back as the same CommentaryResult used for
     * likes and comments. Each id becomes its own oid parameter, so an empty list sends none.
     */
    @GET("v1/social/shares/{uid}")
    suspend fun getFlips(@Query("oid") oids: List<String>):
            ApiResult<CommentaryResult, ErrorResponse>


    /**
     * get likes for the given flap items
     *
     * @return ApiResult<CommentaryResult, ErrorResponse>
     */
    @GET("v1/social/likes/{uid}")
    suspend fun getLikes(@Query("oid") oids: List<String>):
            ApiResult<CommentaryResult, ErrorResponse>


    /**
     * post a comment.
     *
     * @param socialId    the flap item to comment on.
     * @param commentText the text of the comment.
     * @return the posted comment object.
     */
    @FormUrlEncoded
    @POST("v1/social/reply/{uid}")
    suspend fun postComment(
        @Field("oid") socialId: String, @Field("text") commentText: String,
        @Field("link") link: List<String>, @Field("parent") parentId: String,
        @Query("force") force: Boolean
    ): ApiResult<CommentPostResult, ErrorResponse>

    /**
     * delete a comment.
     *
     * @param socialId  the flap item the comment belongs to.
     * @param commentId the id of the comment to be deleted.
     */
    @FormUrlEncoded
    @POST("v1/social/replyRemove/{uid}")
    suspend fun removeComment(
        @Field("oid") socialId: String, @Field("target") commentId: String
    ): ApiResult<FlapResult, ErrorResponse>


    /**
     * get the comment for a given comment id
     *
     * @return an object containing the comment.
     */
    @GET("v1/social/comment/{uid}")
    suspend fun getCommentById(
        @Query("oid") commentId: String
    ):
            ApiResult<CommentaryResult, ErrorResponse>


    /**
     * flag a comment (specified by 'commentid') for the flap item (social id 'oid') as inappropriate
     *
     * @param socialId        the flap item containing the comment.
     * @param sectionId       the section of the flap item.
     * @param source          the URL of the flap item.
     * @param type            the type of flag to send
     * @param commentId       the comment id to be flagged.
     * @param commentAuthorId the user id who wrote the comment
     * @return ApiResult<CommentaryResult, ErrorResponse>
     */
    @GET("v1/social/flagItem/{uid}")
    suspend fun flagComment(
        @Query("oid") socialId: String,
        @Query("section") sectionId: String,
        @Query("url") source: String,
        @Query("type") type: String,
        @Query("commentid") commentId: String,
        @Query("fuid") commentAuthorId: String

    ): ApiResult<CommentaryResult, ErrorResponse>


    /**
     * block
     *
     * @return ApiResult<CommentaryResult, ErrorResponse>
     */
    @GET("v1/social/block/{uid}")
    suspend fun blockUserById(
        @Query("serviceUserid") userIds: List<String>,
        @Query("service") service: String,
    ):
            ApiResult<CommentaryResult, ErrorResponse>


    /**
     * get commentary for a list of flap item ids
     *
     * @return an object containing commentary bundles, each containing the
     * comments, likes, and flips for the list of ids.
     */
    @GET("v1/social/commentary/{uid}")
    suspend fun getCommentary(
        @Query("oid") socialIds: List<String>, @Query("global") isGlobal: Boolean
    ): ApiResult<CommentaryResult, ErrorResponse>


    /**
     * get commentary activity for the given flap items
     *
     * @param socialIds the list of flap item ids to get commentary activity for
     */
    @GET("v1/social/activity/{uid}")
    suspend fun getCommentaryActivity(@Query("oid") socialIds: List<String>):
            ApiResult<CommentaryResult, ErrorResponse>


    /**
     * 验证是否是 Mastodon host
     *
     * @param hostName Mastodon 域名
     */
    @POST("v1/social/verifyMastodonHost/{uid}")
    suspend fun verifyMastodonHost(@Query("host") hostName: String): ApiResult<FlapResult, ErrorResponse>

    /**
     * 验证是否是 Pixelfed host
     *
     * @param hostName Pixelfed 域名
     */
    @POST("v1/social/verifyPixelfedHost/{uid}")
    suspend fun verifyPixelfedHost(@Query("host") hostName: String): ApiResult<FlapResult, ErrorResponse>

    /**
     * accept an invite to contribute to a magazine
     *
     * @return ApiResult<FlapResult, ErrorResponse>
     */
    @GET("v1/curator/acceptContributorInvite/{uid}")
    suspend fun acceptInviteToContribute(
        @Query("target") magazineTarget: String,
        @Query("inviteToken") inviteToken: String
    ):
            ApiResult<FlapResult, ErrorResponse>


    /**
     * reserve a short url.
     */
    @GET("v1/social/reserveURL/{uid}")
    suspend fun reserveUrl():
            ApiResult<StringFlapResult, ErrorResponse>


    /**
     * share an flap item with optional comments.
     *
     * @param text           optional comment to post
     * @param service        the service to share to
     * @param userId         could be an external service user ID
     * @param magazineUserId the magazine Owner's User ID
     */
    @FormUrlEncoded
    @POST("v1/social/shareWithComment")
    suspend fun shareWithComments(
        @Field("text") text: String, @Field("oid") oid: String,
        @Field("target") target: String, @Field("url") url: String,
        @Query("service") service: String,
        @Query("userid") userId: String,
        @Query("magazineUserid") magazineUserId: String,
        @Query("link") link: List<String>
    ): ApiResult<StringFlapResult, ErrorResponse>

    /**
     * upload an image.
     *
     * @param imageWidth  the image width.
     * @param imageHeight the image height.
     * @param shortUrl    the reserved url.
     * @param imageFile   the image content.
     */
    @POST("v1/social/imageURL/{uid}")
    suspend fun uploadImage(
        @Query("width") imageWidth: Int,
        @Query("height") imageHeight: Int,
        @Query("reserved") shortUrl: String,
        @Body imageFile: RequestBody
    ):
            ApiResult<StringFlapResult, ErrorResponse>


    /**
     * resend email verification.
     *
     * @return result of the resend.
     */
    @POST("v1/flipboard/resendLastEmailConfirmation/{uid}")
    suspend fun resendEmailVerification(): ApiResult<FlapResult, ErrorResponse>


    /**
     * Same endpoint and fixed parameters as querySections, but with see_more in place of
     * aggregate_result_count. It returns a raw Retrofit Response instead of ApiResult, so a
     * non-2xx reply does not throw. In that case body() is null, and the caller has to check
     * isSuccessful and read errorBody itself. Network failures still throw.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    suspend fun sectionSearch(
        @Query("q") searchQuery: String,
        @Query("see_more") searchType: String
    ): Response<SearchCategoriesResult>

}
