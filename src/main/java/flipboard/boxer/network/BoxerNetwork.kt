/*
 * Declares the Retrofit endpoints of the Boxer API, each as an RxJava Observable that performs its
 * request when subscribed.
 */
package flipboard.boxer.network

import flipboard.boxer.welnetix.EditorsPicksResponse
import flipboard.model.FeedItemStream
import flipboard.model.SearchResultStream
import flipboard.model.flapresponse.RecommendedBoards
import io.reactivex.rxjava3.core.Observable
import retrofit2.http.GET
import retrofit2.http.Query

interface BoxerNetwork {
    /**
     * Paths that start with a slash replace any path in the base URL; the paths without one
     * resolve relative to it.
     */
    @GET("/welnetix/config/v1/welnetix-editors-picks-locales.json")
    fun getEditorsPicksLocales(): Observable<EditorsPicksResponse>

    @GET("/bixby/content/v1/editorsPicks")
    fun updateEditorsPicks(@Query("timezone") timezone: String): Observable<FeedItemStream>

    @GET("welnetix/search/v1/topic")
    fun search(@Query("q") query: String): Observable<SearchResultStream>

    /**
     * The limit of 10 is fixed in the path; id is appended as one more query parameter.
     */
    @GET("welnetix/content/v1/feed?&limit=10")
    fun updateFeed(@Query("id") id: String): Observable<FeedItemStream>

    /**
     * Fetches recommended content
     */
    @GET("welnetix/config/v1/recommended")
    fun recommend(): Observable<RecommendedBoards>
}
