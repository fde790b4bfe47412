package flipboard.jira

import okhttp3.RequestBody
import flipboard.jira.model.Issue
import flipboard.jira.model.IssueResponse
import flipboard.jira.model.SelectedSection
import flipboard.jira.model.User
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

interface JiraApi {

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("issue")
    fun createIssue(@Body issue: Issue): Observable<IssueResponse>

    @Multipart
    @Headers("X-Atlassian-Token: no-check")
    @POST("issue/{issueIdOrKey}/attachments")
    fun addIssueAttachments(
            @Path("issueIdOrKey") issueKey: String,
            @Part("file\"; filename=\"history.json") crashLog: RequestBody?,
            @Part("file\"; filename=\"selectedSection.json") currentSection: RequestBody?,
            @Part("file\"; filename=\"itemsOnPage.json") pageItems: RequestBody?,
            @Part("file\"; filename=\"userState.json") userState: RequestBody?,
            @Part("file\"; filename=\"appSharedPrefs.json") settings: RequestBody?,
            @Part("file\"; filename=\"userSharedPrefs.json") userPrefs: RequestBody?,
            @Part("file\"; filename=\"favorites.json") favorites: RequestBody?,
            @Part("file\"; filename=\"apiRequests.json") requestLog: RequestBody?,
            @Part("file\"; filename=\"adRequests.json") adSpy: RequestBody?,
            @Part("file\"; filename=\"screenshot.jpg") screenshot: RequestBody?,
            @Part("file\"; filename=\"experiments.txt") experiments: RequestBody?,
            @Part("file\"; filename=\"networkInfo.json") networkStatus: RequestBody?,
            @Part("file\"; filename=\"config.json") configSettings: RequestBody?,
            @Part("file\"; filename=\"logcat.txt") breadcrumbLog: RequestBody?
    ): Completable

    @GET("user/search?username=")
    fun searchUsers(@Query("query") query: String): Observable<MutableList<User>>

    /**
     * Callers pass the key without the "FL-" prefix, which is added here.
     */
    @GET("issue/FL-{issueKey}")
    suspend fun getIssue(@Path("issueKey") issueKey: String): Issue

    /**
     * The url is used as given, either absolute or resolved against the base URL.
     */
    @GET
    suspend fun getSelectedSectionWithUrl(@Url url: String): SelectedSection
}
