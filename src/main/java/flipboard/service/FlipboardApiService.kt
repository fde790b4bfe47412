/*
 * Builds the app's clients for the Flipboard API and wraps their calls in RxJava streams. Two
 * OkHttp clients are made lazily from the network manager's client. Both get an interceptor that
 * sets version, device, locale and app query parameters and one that fills in user, job and device
 * ids. The Retrofit client may also get a response check that resets the user when the server
 * asks. The Rx methods call the Retrofit interface, move work to the I/O scheduler, and pass
 * replies through small private mappers, filters and consumers that parse, drop empty results,
 * update local models or report errors.
 */
package flipboard.service

import android.os.Build
import android.os.Bundle
import androidx.collection.ArrayMap
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.AdMetricValues
import flipboard.model.BoardsResponse
import flipboard.model.CommentaryResult
import flipboard.model.CommunityListResult
import flipboard.model.FeedItem
import flipboard.model.FeedItemStream
import flipboard.model.FlapObjectResult
import flipboard.model.LengthenURLResponse
import flipboard.model.Magazine
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.model.SearchResultStream
import flipboard.model.TocSection
import flipboard.model.UserCommsItem
import flipboard.model.UserCommsResponse
import flipboard.model.UserState
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.model.flapresponse.SectionSearchResponse
import flipboard.model.flapresponse.ShortenSectionResponse
import flipboard.model.flapresponse.ShortenURLMultipleLinkResponse
import flipboard.model.flapresponse.ShortenURLResponse
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.BiFunction
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.functions.Predicate
import io.reactivex.rxjava3.schedulers.Schedulers
import dialogs.AlertDialogFragment
import app.util2.DisplayUtils
import flipboard.toolbox.HttpUtil
import app.util2.StringFormatter
import app.util2.isNotNullOrEmpty
import app.util2.observeOnComputation
import app.util2.subscribeOnDefault
import app.util2.subscribeOnIo
import experiments.VariantExperiment
import app.di.LocaleOverride
import usage.UsageEventFactory
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import ads.CrashReporter
import ads.formatFlipboardAndroidUserAgent
import app.json.CloseableIterator
import app.json.JsonHelper
import app.json.toList
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response as OkHttpResponse
import okhttp3.ResponseBody
import okhttp3.MediaType

class FlipboardApiService {
    /**
     * Joins the device mode, maker, model and SDK level with dashes, so an SDK level of 33 ends
     * the id in -33; it is computed once, on first use.
     */
    val deviceId: String by lazy {
        StringFormatter.format("%s-%s-%s-%s", FlipboardManager.instance.deviceMode, Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT)
    }
    val manufacturerModel: String by lazy {
        StringFormatter.format("%s-%s", Build.MANUFACTURER, Build.MODEL)
    }
    /**
     * Keeps the version name up to its first space and appends the build number, so name "5.1.0
     * beta" with build 4321 gives "5.1.0.4321"; a name without a space is kept whole.
     */
    val appVersion: String by lazy {
        var versionName: String = FlipboardManager.instance.versionName
        val indexOfSpace: Int = versionName.indexOf(' ')
        if (indexOfSpace > 0) {
            versionName = versionName.substring(0, indexOfSpace)
        }
        versionName + "." + FlipboardManager.instance.buildNumber
    }
    /**
     * Rewrites each request's URL before it is sent. ver, device, locale_cg, screensize and app
     * are always set, replacing any value already in the URL, while locale and lang are added only
     * when the request did not carry them.
     */
    private val commonParamsInterceptor: Interceptor = object : Interceptor {
        override fun intercept(chain: Interceptor.Chain): OkHttpResponse {
            val originalUrl: HttpUrl = chain.request().url
            val appName: String = if (FlipboardManager.instance.isBoxerApp) "briefingplus" else "flipboard"
            val newUrlBuilder: HttpUrl.Builder = originalUrl.newBuilder()
                .setQueryParameter("ver", appVersion)
                .setQueryParameter("device", deviceId)
            // A locale passed by the caller wins over the override or default locale.
            if (originalUrl.queryParameter("locale") == null) {
                newUrlBuilder.setQueryParameter("locale", LocaleOverride.getLocaleOverrideOrDefault())
            }
            if (originalUrl.queryParameter("lang") == null) {
                newUrlBuilder.setQueryParameter("lang", Locale.getDefault().getLanguage())
            }
            // screensize is the density formatted with one decimal, so a density of 2.0 is sent as
            // 2.0; app is briefingplus in the Boxer app and flipboard otherwise.
            newUrlBuilder.setQueryParameter("locale_cg", ContentGuideManager.locale)
                .setQueryParameter("screensize", StringFormatter.format("%.1f", FlipboardManager.instance.screenDensity))
                .setQueryParameter("app", appName)
            // The variant parameter is only set while the experiment is enabled; otherwise the URL
            // keeps whatever it had.
            if (VariantExperiment.isEnabled()) {
                newUrlBuilder.setQueryParameter("variant", "ngl")
            }
            val newUrl: HttpUrl = newUrlBuilder.build()
            val requestBuilder: Request.Builder = chain.request().newBuilder().url(newUrl)
            // When the system http.agent property is unset, the request keeps the User-Agent it
            // already had.
            val firstValue: String? = System.getProperty("http.agent")
            if (firstValue != null) {
                requestBuilder.header("User-Agent", formatFlipboardAndroidUserAgent(firstValue))
            }
            return chain.proceed(requestBuilder.build())
        }
    }
    private val userIdInterceptor: Interceptor = UserIdInterceptor()
    /**
     * Wrapped in a lambda so the check can reach this instance's private reset logic.
     */
    private val responseInterceptor: Interceptor = Interceptor { chain -> interceptResponse(chain) }
    /**
     * Both interceptors are inserted at index 0, the common-params one last, so it runs first and
     * the user-id interceptor sees its URL; both run ahead of any interceptors the shared client
     * already has. This client has no reset-user check and backs flapApiClient and
     * flapSuspendService.
     */
    private val httpClient: OkHttpClient by lazy {
        val clientBuilder: OkHttpClient.Builder = FlipboardManager.instance.networkManager.okHttp().newBuilder()
        clientBuilder.interceptors().add(0, userIdInterceptor)
        clientBuilder.interceptors().add(0, commonParamsInterceptor)
        clientBuilder.build()
    }
    /**
     * Built like httpClient but as a separate client. The reset-user check is appended after all
     * other interceptors, and only if the config flag is on when this is first read; later changes
     * to the flag are not picked up.
     */
    val flapNetwork: FlapNetwork by lazy {
        val builder: OkHttpClient.Builder = FlipboardManager.instance.networkManager.okHttp().newBuilder()
        builder.interceptors().add(0, userIdInterceptor)
        builder.interceptors().add(0, commonParamsInterceptor)
        if (AppConfig.getConfig().enableResetUserInterceptor) {
            builder.interceptors().add(responseInterceptor)
        }
        val httpClient: OkHttpClient = builder.build()
        buildRetrofitBuilder(httpClient).build().create(FlapNetwork::class.java)
    }

    // Callers reach the same Retrofit interface under these names.
    val service: FlapNetwork get() = flapNetwork
    val flapService: FlapNetwork get() = flapNetwork
    val network: FlapNetwork get() = flapNetwork
    val api: FlapNetwork get() = flapNetwork

    /**
     * The same API through its suspend interface, whose calls end in an ApiResult; it uses the
     * client of [flapApiClient].
     */
    val flapSuspendService: com.flipboard.networking.flap.FlapService by lazy {
        // Throws if no base URL is set; a slash is appended when missing, since Retrofit only
        // accepts a base URL ending in one.
        val baseUrl: String = FlapBaseUrlSettings.baseUrl!!
        retrofit2.Retrofit.Builder()
            .client(httpClient)
            .baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
            .addCallAdapterFactory(com.slack.eithernet.ApiResultCallAdapterFactory)
            .addConverterFactory(com.slack.eithernet.ApiResultConverterFactory)
            // A reply may keep part of its JSON as a kotlinx tree for its caller to decode (the flipus
            // lookup's items), which Gson cannot build by itself.
            .addConverterFactory(GsonConverterFactory.create(JsonHelper.getGson().newBuilder()
                .registerTypeHierarchyAdapter(kotlinx.serialization.json.JsonElement::class.java, KotlinxJsonAdapter)
                .create()))
            .build()
            .create(com.flipboard.networking.flap.FlapService::class.java)
    }

    /** Reads and writes a kotlinx JSON tree through Gson, as its JSON text. */
    private object KotlinxJsonAdapter : com.google.gson.TypeAdapter<kotlinx.serialization.json.JsonElement>() {
        /**
         * Writes the tree's JSON text as a raw value, so it is embedded as JSON rather than quoted
         * as a string.
         */
        override fun write(out: com.google.gson.stream.JsonWriter, value: kotlinx.serialization.json.JsonElement?) {
            out.jsonValue(value?.toString())
        }

        /**
         * Gson first reads the next value into its own tree, whose text kotlinx then parses again,
         * so each such value is parsed twice.
         */
        override fun read(reader: com.google.gson.stream.JsonReader): kotlinx.serialization.json.JsonElement =
            kotlinx.serialization.json.Json.parseToJsonElement(com.google.gson.JsonParser.parseReader(reader).toString())
    }

    /**
     * Fills in identity on each request: userid from the logged-in user unless the URL already has
     * one, and jobid, udid and tuuid always, replacing earlier values.
     */
    private class UserIdInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): OkHttpResponse {
            val originalUrl: HttpUrl = chain.request().url
            var userId: String? = originalUrl.queryParameter("userid") // To check query param first, and then url pattern
            val jobId: String = FlipboardManager.instance.networkManager.jobId
            val newUrlBuilder: HttpUrl.Builder = originalUrl.newBuilder()
            val loggedInUserId = FlipboardManager.instance.currentUser.uid
            if (userId == null) {
                newUrlBuilder.setQueryParameter("userid", loggedInUserId)
            }
            newUrlBuilder.setQueryParameter("jobid", jobId)
                .setQueryParameter("udid", FlipboardManager.instance.udid)
                .setQueryParameter("tuuid", FlipboardManager.instance.tuuid)
            // Replace a "{uid}" path segment with the user id.
            if (originalUrl.pathSegments.indexOf("{uid}") > 0) {
                // The segment gets the URL's own userid if it had one, else the logged-in user's
                // id; indexOf must be above zero, so only a {uid} after the first segment is
                // replaced.
                userId = if (userId != null) userId else loggedInUserId
                val uidSegment: Int = originalUrl.pathSegments.indexOf("{uid}")
                newUrlBuilder.setPathSegment(uidSegment, userId!!)
            }
            val newUrl: HttpUrl = newUrlBuilder.build()
            val requestBuilder: Request.Builder = chain.request().newBuilder().url(newUrl)

            val udid: String? = FlipboardManager.instance.udid
            // The tracing header is added only in debug mode with a known udid, and joins udid and
            // job id with a dash.
            if (udid != null && DisplayUtils.debug) {
                requestBuilder.addHeader("jaeger-debug-id", "$udid-$jobId")
            }

            return chain.proceed(requestBuilder.build())
        }
    }

    /**
     * Returns the response unchanged. peekBody copies at most 5000 bytes of the body, so the
     * caller can still read it in full; a longer body is cut off at the limit before parsing, and
     * any parse or reset error is swallowed.
     */
    private fun interceptResponse(chain: Interceptor.Chain): OkHttpResponse {
        val response: OkHttpResponse = chain.proceed(chain.request())
        if (response.body != null) {
            try {
                val resetUserCharLimit: Long = 5000L
                val copy: ResponseBody = response.peekBody(resetUserCharLimit)
                checkResetUser(copy)
            } catch (e: Exception) {
                // Never crash due to failing to reset a user.
            }
        }
        return response
    }

    /**
     * Uses the Gson instance from JsonHelper and the RxJava 3 call adapter, so FlapNetwork methods
     * can return Observables.
     */
    private fun buildRetrofitBuilder(httpClient: OkHttpClient): Retrofit.Builder {
        val retrofitBuilder: Retrofit.Builder = Retrofit.Builder()
        retrofitBuilder.addCallAdapterFactory(RxJava3CallAdapterFactory.create())
        retrofitBuilder.client(httpClient)
        var baseUrl: String? = FlapBaseUrlSettings.baseUrl
        // Throws if no base URL is configured; a base ending in v1 becomes v1/, because Retrofit
        // rejects a base URL without the trailing slash.
        baseUrl = if (baseUrl!!.endsWith("/")) baseUrl else "$baseUrl/"
        retrofitBuilder.baseUrl(baseUrl)
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create(JsonHelper.getGson()))
        return retrofitBuilder
    }

    /**
     * Streams the body as UserResetResponse values and looks only at the first one; if it asks for
     * a reset, FlipboardManager resets the user. An empty stream does nothing.
     */
    private fun checkResetUser(body: ResponseBody) {
        // This could be dangerous!  If we somehow fail to identify response bodies correctly it could lead to an accidental logout.
        val data: CloseableIterator<UserResetResponse> = JsonHelper.fromJsonStreamingGson(body.byteStream(), object : TypeToken<UserResetResponse>() {})
        if (data.hasNext()) {
            if (data.next().shouldReset()) {
                FlipboardManager.instance.resetUserByFlap()
            }
        }
        data.close()
    }

    /**
     * Emits each parsed section-search response on its own rather than as a list, and drops
     * responses with no result items. The body is read by JsonHelper's streaming parser on the I/O
     * thread.
     */
    fun searchSections(searchQuery: String, searchType: String): Observable<SectionSearchResponse> {
        return flapNetwork.sectionSearchByType(searchQuery, searchType)
                .subscribeOnIo()
                .map(SectionSearchParser)
                .flatMap { sectionSearchResultItems -> Observable.fromIterable(sectionSearchResultItems) }
                .filter(SectionSearchNonEmptyFilter)
    }

    /**
     * Emits one list holding only the categories that have at least one item.
     */
    fun searchSectionsSeeMore(searchQuery: String, searchType: String): Observable<List<SearchResultCategory>> {
        return flapNetwork.sectionSearchSeeMore(searchQuery, searchType)
                .subscribeOnIo()
                .map(CategoryWithItemsMapper)
    }
    /**
     * Obtain a short version of the given section url.
     */
    fun shareSection(activity: FlipboardActivity, sectionId: String, title: String?, imageUrl: String?, invite: Boolean, rootTopicId: String?): Observable<Pair<String?, String?>> {
        // The invite flag becomes inviteToContribute, or null when false. A reply without success
        // fails the stream with its error message, which shows a generic share error dialog. The
        // progress dialog is dismissed on the UI thread when the stream completes, fails or is
        // disposed. The pair holds the short link and the permalink.
        return flapNetwork
                .shortenSection(sectionId, title, imageUrl, if (invite) "inviteToContribute" else null, rootTopicId)
                .subscribeOnIo().map(ShortenSectionResponseMapper())
                .observeOnComputation()
                .doOnError(ShareErrorHandler(activity))
                .doFinally { activity.runOnUiThread { activity.dismissProgressDialog() } }
    }

    /**
     * Fails with a TimeoutException if no reply comes within 10 seconds, and only that error is
     * reported as non-fatal. A successful reply also stores its short link in args under
     * flipboard.extra.reference.link. The progress dialog is dismissed however the stream ends.
     */
    fun shortenUrl(activity: FlipboardActivity, args: Bundle?, url: String, itemId: String?): Observable<ShortenURLResponse> {
        return flapNetwork.shortenURL(url, itemId)
                .subscribeOnIo()
                .timeout(10, TimeUnit.SECONDS)
                .doOnError(TimeoutErrorLogger)
                .doOnNext(ReferenceLinkConsumer(args))
                .observeOnComputation()
                .doFinally { activity.runOnUiThread { activity.dismissProgressDialog() } }
    }

    /**
     * Shortens the url once without and once with the given item id and combines both links.
     */
    fun shortenUrlBothLinks(activity: FlipboardActivity, args: Bundle?, url: String, itemId: String?): Observable<ShortenURLMultipleLinkResponse> {
        // Both requests run at the same time and zip pairs their first replies, so the result
        // fails if either request fails. Each inner call dismisses the progress dialog and, on
        // success, writes its link into the same args key, so the reply that arrives last decides
        // the stored link.
        return Observable.zip(
                shortenUrl(activity, args, url, null),
                shortenUrl(activity, args, url, itemId),
                ShortenLinksZipper)
    }

    /**
     * Send a "like" call to the server. If the server
     * returns an error the provided FeedItem will revert to its previous "liked" state.
     *
     * @param shouldLike A `boolean` where `true` means like, `false` means
     * unlike.
     */
    fun setItemLiked(contentItem: FeedItem, section: Section, flipboardSocialId: String, shouldLike: Boolean, navFrom: String, isPromotedItem: Boolean): Observable<FlapObjectResult<Any>> {
        // The item is marked liked or unliked at once, before any request and even if the stream
        // is never subscribed; an error later flips it back.
        contentItem.setLiked(shouldLike)
        val likeResultObservable: Observable<FlapObjectResult<Any>> = if (shouldLike) flapNetwork.likeItem(flipboardSocialId) else flapNetwork.unlikeItem(flipboardSocialId)
        return likeResultObservable.subscribeOnIo()
                .doOnNext(object : Consumer<FlapObjectResult<Any>> {
                    @Throws(IOException::class)
                    override fun accept(response: FlapObjectResult<Any>) {
                        // A reply counts as success only when success is set and the code is 200;
                        // otherwise the IOException becomes a stream error, which reaches
                        // LikeErrorRevert.
                        if (!response.success || response.code != 200) {
                            throw IOException(response.errormessage)
                        }
                        // Usage and ad tracking run only after the server confirmed the change; an
                        // exception thrown anywhere in this consumer also reverts the like.
                        val event: UsageEvent = UsageEventFactory.create(UsageEvent.EventCategory.item, if (shouldLike) UsageEvent.EventAction.like else UsageEvent.EventAction.unlike, section, contentItem, contentItem.getService())
                        if (contentItem.isSection()) {
                            event.set(UsageEvent.CommonEventData.method, contentItem.getSection()?.remoteid)
                        }
                        if (shouldLike && isPromotedItem) {
                            event.set(UsageEvent.CommonEventData.promoted, true)
                        }
                        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
                        event.submit(true)
                        val adMetricValues: AdMetricValues? = contentItem.adMetricValues
                        // Ad like metrics are tracked for likes only, never for unlikes.
                        if (shouldLike && adMetricValues != null) {
                            AdRuntime.trackEvent(adMetricValues.like, contentItem.getFlintAd(), true, false)
                        }
                        FlipboardManager.instance.currentUser.updateLocalLikeCount(shouldLike)
                        // The item's like count becomes the one the server answers.
                        ((response.result as? Map<*, *>)?.get("likes") as? Number)?.let { contentItem.setNewCommentary(contentItem.commentary.apply { likeCount = it.toInt() }, true) }
                    }
                })
                .doOnError(LikeErrorRevert(contentItem, shouldLike))
    }

    /**
     * Observable.just builds the Call on the calling thread, but the call only executes inside map
     * on the I/O scheduler. The reply must carry one of two Flipboard headers, or the stream
     * fails.
     */
    fun fetchStaticFile(fileName: String, storedETag: String?, storedLastModified: String?): Observable<Response<ResponseBody>> {
        return Observable.just(flapNetwork.fetchStaticFile(fileName, storedETag, storedLastModified, null, null))
                .subscribeOnIo()
                .map(ExecuteCallFunction)
                .doOnNext(FlipboardHeaderCheck)
    }

    fun flagComment(section: Section, item: FeedItem, commentId: String, commentAuthorId: String, type: String): Observable<FlipboardBaseResponse> {
        val sectionIdToReportWhenFlagged: String? = item.getSectionIdToReportWhenFlagged()
        // The item's own report section id is used when present, otherwise the section's id.
        val sectionId: String = if (sectionIdToReportWhenFlagged == null) section.sectionId else sectionIdToReportWhenFlagged
        return flapNetwork.flagComment(item.socialActivityId, sectionId, item.sourceURL, type, commentId, commentAuthorId).subscribeOnIo()
    }

    /**
     * Not moved to the I/O scheduler here, unlike most methods. Each board with a remote id and a
     * board id is saved as a section of the current user; the others are reported and skipped.
     */
    fun getAllBoards(): Observable<BoardsResponse> {
        return flapNetwork.allBoards.doOnNext(BoardInfoConsumer)
    }

    fun getBoardInfo(section: Section): Observable<BoardsResponse> {
        // Uses the first board in the reply as this section's root topic and saves it; an empty
        // result list fails the stream with NoSuchElementException.
        return flapNetwork.getBoardInfo(section.remoteId).doOnNext(RootTopicConsumer(section))
    }

    fun getCommunityMagazines(): Observable<List<Magazine>> {
        val user = FlipboardManager.instance.currentUser
        // A user without an account gets an empty list at once, and no request is made.
        if (user.isAccountMissing()) {
            return Observable.just(emptyList())
        }
        // Goes through the apiClient held by FlipboardManager rather than this instance; a reply
        // with no communities maps to an empty list.
        return FlipboardManager.instance.apiClient.flapNetwork.getUserCommunityGroups(user.uid)
                .subscribeOnIo()
                .map(CommunityListMapper)
    }

    /**
     * The plain client, without the reset-user check, for callers that make their own requests.
     */
    val flapApiClient: OkHttpClient
        get() = httpClient

    /**
     * Emits the valid item whose id matches. If none matches, first throws NoSuchElementException,
     * and that error, like any other, is reported as non-fatal before it reaches the subscriber.
     */
    fun getUserComms(userCommsId: String): Observable<UserCommsItem> {
        return flapNetwork.getUserCommsById(userCommsId)
                .subscribeOnIo()
                .map(UserCommsFinder(userCommsId))
                .doOnError(ErrorLogConsumer)
    }

    fun getForYouRecommendations(topicCount: Int, magazineCount: Int): Observable<FeedItemStream> {
        // The limits go into the section path, so topicCount 5 and magazineCount 3 give a path
        // ending magazineMoreFollow.limit=3:topicMoreFollow.limit=5. The work is not moved to
        // another scheduler here.
        return flapNetwork.getForYouRecommendations(
                "auth/flipboard/maestra/PersonalizeForYouRec:magazineMoreFollow.limit=" + magazineCount + ":topicMoreFollow.limit=" + topicCount
        )
    }

    fun getCommentaries(vararg items: FeedItem): Single<List<CommentaryResult.Item<FeedItem>>> {
        // No items means an empty list, with no request made.
        if (items.size <= 0) {
            return Single.just(emptyList())
        }
        // Maps each social activity id, of the items and of their cross posts, to the item that
        // should receive its commentary; a repeated id keeps its last item in the map but is sent
        // twice.
        val itemMap: ArrayMap<String, FeedItem> = ArrayMap()
        val socialIds: MutableList<String> = ArrayList()
        for (item in items) {
            val socialActivityId: String? = item.socialActivityId
            if (socialActivityId != null) {
                itemMap[socialActivityId] = item
                socialIds.add(socialActivityId)
            }
            val crossPosts: List<FeedItem>? = item.getCrossPosts()
            if (crossPosts != null) {
                for (crossPost in crossPosts) {
                    val crossPostSocialActivityId: String? = crossPost.socialActivityId
                    if (crossPostSocialActivityId != null) {
                        itemMap[crossPostSocialActivityId] = crossPost
                        socialIds.add(crossPostSocialActivityId)
                    }
                }
            }
        }
        // Results with no items are dropped and the rest are flattened. Each item's commentary is
        // set on the matching feed item, and all commentary items are collected into one list; ids
        // with no local item are still returned but attach to nothing.
        return flapNetwork.commentary(socialIds, true)
                .subscribeOnIo()
                .filter(CommentaryNonEmptyFilter)
                .flatMap(CommentaryItemFlattener)
                .doOnNext(CommentaryAttacher(itemMap))
                .toList()
    }

    /**
     * Times out after 10 seconds; only a timeout is reported as non-fatal, and every error still
     * reaches the subscriber.
     */
    fun lengthenUrl(url: String): Observable<LengthenURLResponse> {
        return flapNetwork.lengthenURL(url)
                .subscribeOnIo()
                .timeout(10, TimeUnit.SECONDS)
                .doOnError(TimeoutErrorLogConsumer)
    }

    /**
     * An unsuccessful reply becomes a RuntimeException carrying the server's error message;
     * otherwise returns the short link and the permalink.
     */
    private class ShortenSectionResponseMapper : Function<ShortenSectionResponse, Pair<String?, String?>> {
        override fun apply(result: ShortenSectionResponse): Pair<String?, String?> {
            if (!result.success) {
                throw RuntimeException(result.errormessage)
            }
            return Pair(result.result, result.permalink)
        }
    }

    /**
     * Whatever the failure, shows a generic share error with an OK button on the activity's
     * fragment manager, under the tag error.
     */
    private class ShareErrorHandler(val activity: FlipboardActivity) : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            val dialog = AlertDialogFragment()
            dialog.setMessage(R.string.share_error_generic)
            dialog.setPositiveButton(R.string.ok_button)
            dialog.show(activity.getSupportFragmentManager(), "error")
        }
    }

    /**
     * Reports only timeouts; other errors pass on unreported.
     */
    private object TimeoutErrorLogger : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            if (throwable is TimeoutException) {
                CrashReporter.reportNonFatal(throwable)
            }
        }
    }

    /**
     * Stores the short link only for a successful reply and a non-null bundle; otherwise the
     * bundle is left as it was.
     */
    private class ReferenceLinkConsumer
    /**
     * @param extras Can be `null`.
     */(val extras: Bundle?) : Consumer<ShortenURLResponse> {
        override fun accept(shortenURLResponse: ShortenURLResponse) {
            if (shortenURLResponse.success && extras != null) {
                extras.putString("flipboard.extra.reference.link", shortenURLResponse.result)
            }
        }
    }

    /**
     * The link made without the item id comes first and the one made with it second, in the order
     * zip passes them.
     */
    private object ShortenLinksZipper : BiFunction<ShortenURLResponse, ShortenURLResponse, ShortenURLMultipleLinkResponse> {
        override fun apply(linkResult: ShortenURLResponse, itemLinkResult: ShortenURLResponse): ShortenURLMultipleLinkResponse {
            return ShortenURLMultipleLinkResponse(linkResult.result, itemLinkResult.result)
        }
    }

    /**
     * Sets the item to the opposite of the state the request asked for.
     */
    private class LikeErrorRevert(val item: FeedItem, val shouldLike: Boolean) : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            item.setLiked(!shouldLike)
        }
    }

    /**
     * Runs the Retrofit call synchronously, blocking the thread it runs on; an IOException from
     * the network becomes a stream error.
     */
    private object ExecuteCallFunction : Function<Call<ResponseBody>, Response<ResponseBody>> {
        @Throws(IOException::class)
        override fun apply(call: Call<ResponseBody>): Response<ResponseBody> {
            return call.execute()
        }
    }

    /**
     * Either header is enough; a reply with neither fails the stream with an IllegalStateException
     * carrying the given message.
     */
    private object FlipboardHeaderCheck : Consumer<Response<ResponseBody>> {
        override fun accept(response: Response<ResponseBody>) {
            val hasServerHeader: Boolean = response.headers().names().contains("X-Flipboard-Server")
            val hasAmazonMetaHeader: Boolean = response.headers().names().contains("x-amz-meta-flipboard")
            check(hasServerHeader || hasAmazonMetaHeader) { "Response does not have Flipboard headers, must have been captured by a login screen on the network" }
        }
    }

    /**
     * Boards with both ids are fetched or created as sections of the current user, given their
     * root topic or a fixed no-root-topic marker, and saved; the rest are reported along with
     * their JSON.
     */
    private object BoardInfoConsumer : Consumer<BoardsResponse> {
        override fun accept(boardInfo: BoardsResponse) {
            for (tocSection in boardInfo.results) {
                if (tocSection.remoteid.isEmpty() || tocSection.boardId.isNullOrEmpty()) {
                    CrashReporter.reportNonFatalWithData(IllegalStateException("board remoteid or boardId should not be null or empty"), JsonHelper.toJson(tocSection))
                } else {
                    val section: Section = FlipboardManager.instance.currentUser
                            .getOrCreateSection(tocSection.remoteid, tocSection.feedType, tocSection.title, tocSection.service, null, false)
                    section.meta.rootTopic = tocSection.rootTopic?.remoteid ?: "no_root_topic-bag_board"
                    FlipboardManager.instance.currentUser.saveSection(section)
                }
            }
        }
    }

    private class RootTopicConsumer(val section: Section) : Consumer<BoardsResponse> {
        override fun accept(boardInfo: BoardsResponse) {
            val tocSection: TocSection = boardInfo.results.first()
            section.meta.rootTopic = tocSection.rootTopic?.remoteid ?: "no_root_topic-bag_board"
            FlipboardManager.instance.currentUser.saveSection(section)
        }
    }

    private object CommunityListMapper : Function<CommunityListResult, List<Magazine>> {
        override fun apply(result: CommunityListResult): List<Magazine> {
            return result.communities ?: emptyList()
        }
    }

    /**
     * Invalid entries are removed before the id is matched.
     */
    private class UserCommsFinder(val userCommsId: String) : Function<UserCommsResponse, UserCommsItem> {
        override fun apply(response: UserCommsResponse): UserCommsItem {
            return response.results.filter { it.isValid() }.first { it.id == userCommsId }
        }
    }

    private object ErrorLogConsumer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            CrashReporter.reportNonFatal(throwable)
        }
    }

    /**
     * Drops results whose item list is null or empty, so the flattener only gets non-empty lists.
     */
    private object CommentaryNonEmptyFilter : Predicate<CommentaryResult<FeedItem>> {
        override fun test(result: CommentaryResult<FeedItem>): Boolean {
            return result.items != null && !result.items!!.isEmpty()
        }
    }

    /**
     * Emits each commentary item of a result separately.
     */
    private object CommentaryItemFlattener : Function<CommentaryResult<FeedItem>, ObservableSource<out CommentaryResult.Item<FeedItem>>> {
        override fun apply(result: CommentaryResult<FeedItem>): ObservableSource<out CommentaryResult.Item<FeedItem>> {
            return Observable.fromIterable(result.items)
        }
    }

    /**
     * Matches by commentary item id; ids with no local feed item are skipped.
     */
    private class CommentaryAttacher(val itemMap: ArrayMap<String, FeedItem>) : Consumer<CommentaryResult.Item<FeedItem>> {
        override fun accept(item: CommentaryResult.Item<FeedItem>) {
            val feedItem: FeedItem? = itemMap[item.id]
            feedItem?.setNewCommentary(item, true)
        }
    }

    /**
     * Same check as TimeoutErrorLogger; it reports only timeouts and lets other errors pass
     * unreported.
     */
    private object TimeoutErrorLogConsumer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            if (throwable is TimeoutException) {
                CrashReporter.reportNonFatal(throwable)
            }
        }
    }

    /**
     * Keeps only topic and magazine categories, even ones without items; a null stream gives an
     * empty list.
     */
    fun searchSectionResults(searchQuery: String, resultCount: Int): Observable<List<SearchResultCategory>> {
        return flapNetwork.sectionSearch(searchQuery, resultCount)
                .subscribeOnIo()
                .map(TopicAndMagazineFilter)
    }

    private object TopicAndMagazineFilter : Function<SearchResultStream, List<SearchResultCategory>> {
        override fun apply(searchResults: SearchResultStream): List<SearchResultCategory> {
            val categories: MutableList<SearchResultCategory> = ArrayList()
            val searchResultCategories: List<SearchResultCategory>? = searchResults.stream
            for (category in searchResultCategories ?: emptyList()) {
                if (category.category == SearchResultItem.FEED_TYPE_TOPIC || category.category == SearchResultItem.FEED_TYPE_MAGAZINE) {
                    categories.add(category)
                }
            }
            return categories
        }
    }

    /**
     * Starts on the default scheduler, then subscribes the request on the I/O scheduler. The user
     * id and revision are passed alongside the body.
     */
    fun updateUserState(newState: UserState): Observable<UserState> {
        return Observable.just(newState)
                .subscribeOnDefault()
                .flatMap { state ->
                    val mediaType: MediaType? = "application/x-www-form-urlencoded;charset=UTF-8".toMediaTypeOrNull()
                    // The state's data is serialized to JSON and sent as one URL-encoded form
                    // field named data; the whole form body is then gzipped.
                    val body: String = "data=" + HttpUtil.urlEncode(JsonHelper.toJson(state.state.data), "UTF-8")
                    val stateRequestBody: RequestBody = body.toByteArray(Charsets.UTF_8).toRequestBody(mediaType)
                    val gzipRequestBody: GzipRequestBody = GzipRequestBody(stateRequestBody)
                    flapNetwork
                            .putUserState(state.userid, state.revision, gzipRequestBody).subscribeOn(Schedulers.io())
                }
    }

    /**
     * Parses the raw body into search items on the I/O thread, keeps those with both a category
     * list and a category title, and emits them as one list; a reply with no valid items gives an
     * empty list.
     */
    fun searchFull(searchQuery: String): Single<List<SearchResultItem>> {
        return flapNetwork.sectionFullSearch(searchQuery)
                .subscribeOnIo()
                .map(SearchResultParser)
                .flatMap { searchResults -> Observable.fromIterable(searchResults) }
                .filter(SearchResultValidFilter)
                .toList()
    }

    /** The third-party (social) results of a search: the full search's items, each with its category. */
    fun searchThirdParty(searchQuery: String): Observable<List<SearchResultItem>> = searchFull(searchQuery).toObservable()

    /**
     * Reads every item into a list, consuming the whole body before the list is returned.
     */
    private object SearchResultParser : Function<ResponseBody, List<SearchResultItem>> {
        override fun apply(it: ResponseBody): List<SearchResultItem> {
            val searchResults: CloseableIterator<SearchResultItem> = JsonHelper.fromJsonStreaming(it.byteStream(), SearchResultItem::class.java)
            return searchResults.toList()
        }
    }

    /**
     * Blank counts as invalid as well as null, so a title made only of spaces is dropped.
     */
    private object SearchResultValidFilter : Predicate<SearchResultItem> {
        override fun test(it: SearchResultItem): Boolean {
            val categoryListIsInvalid: Boolean = it.categoryList.isNullOrBlank()
            val categoryTitleIsInvalid: Boolean = it.categoryTitle.isNullOrBlank()
            return !categoryListIsInvalid && !categoryTitleIsInvalid
        }
    }

    /**
     * Passes a null result count, then keeps only the categories that have items.
     */
    fun searchSectionCategories(searchQuery: String): Observable<List<SearchResultCategory>> {
        return flapNetwork.sectionSearch(searchQuery, null)
                .subscribeOnIo()
                .map(NonEmptyCategoryFilter)
    }

    /**
     * Keeps only categories that have items; a null stream gives an empty list.
     */
    private object NonEmptyCategoryFilter : Function<SearchResultStream, List<SearchResultCategory>> {
        override fun apply(it: SearchResultStream): List<SearchResultCategory> {
            val categories: List<SearchResultCategory>? = it.stream
            if (categories == null) {
                return emptyList()
            }
            val filteredCategories: MutableList<SearchResultCategory> = ArrayList()
            for (category in categories) {
                if (category.searchResultItems.isNotNullOrEmpty()) filteredCategories.add(category)
            }
            return filteredCategories
        }
    }

    /**
     * Collects all parsed responses into a list, which searchSections then emits one by one.
     */
    private object SectionSearchParser : Function<ResponseBody, List<SectionSearchResponse>> {
        override fun apply(it: ResponseBody): List<SectionSearchResponse> {
            val sections: CloseableIterator<SectionSearchResponse> = JsonHelper.fromJsonStreaming(it.byteStream(), SectionSearchResponse::class.java)
            return sections.toList()
        }
    }

    /**
     * Rejects both null and empty item collections.
     */
    private object SectionSearchNonEmptyFilter : Predicate<SectionSearchResponse> {
        override fun test(sectionSearchResponse: SectionSearchResponse): Boolean {
            val searchResultItems: Collection<SearchResultItem>? = sectionSearchResponse.searchResultItems
            return !(searchResultItems == null || searchResultItems.isEmpty())
        }
    }

    /**
     * Keeps the categories with at least one item, in the order the server sent them; a null
     * stream gives an empty list.
     */
    private object CategoryWithItemsMapper : Function<SearchResultStream, List<SearchResultCategory>> {
        override fun apply(it: SearchResultStream): List<SearchResultCategory> {
            val categories: List<SearchResultCategory>? = it.stream
            if (categories == null) {
                return emptyList()
            }
            val filteredCategories: MutableList<SearchResultCategory> = ArrayList()
            for (category in categories) {
                val searchResultItems: List<SearchResultItem>? = category.searchResultItems
                if (searchResultItems != null && !searchResultItems.isEmpty()) {
                    filteredCategories.add(category)
                }
            }
            return filteredCategories
        }
    }
}
