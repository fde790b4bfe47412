/*
 * Builds the Retrofit client for the issue tracker API on first use. It derives an HTTP client
 * from the app's shared one and adds an interceptor that stamps each request with headers.
 * Retrofit is pointed at the base URL from settings, or at a fixed default when none is set.
 */
package flipboard.jira

import okhttp3.Interceptor
import okhttp3.Response
import flipboard.service.FlapBaseUrlSettings
import flipboard.service.FlipboardManager
import flipboard.service.settingsPreferences
import app.json.JsonHelper
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class JiraClient {

    /**
     * Each JiraClient builds its own api on first use. ApiFactory holds no state.
     */
    private val apiHolder = lazy(ApiFactory)

    val api: JiraApi
        get() = apiHolder.value

    private object ApiFactory : () -> JiraApi {
        override fun invoke(): JiraApi {
            // newBuilder copies the shared client's settings, so adding an interceptor here leaves
            // the shared client unchanged.
            val httpClientBuilder = FlipboardManager.getInstance()
                .networkManager
                .httpClient
                .newBuilder()

            httpClientBuilder.interceptors().add(AuthInterceptor())

            // The override is read only when the api is built, so changing the setting affects
            // only JiraClient instances that build their api afterwards.
            return Retrofit.Builder()
                .baseUrl(settingsPreferences.getString(PREF_KEY_BASE_URL_OVERRIDE, null) ?: "https://issues.example/rest/api/2/")
                .client(httpClientBuilder.build())
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(JsonHelper.getGson()))
                .build()
                .create(JiraApi::class.java)
        }

        private class AuthInterceptor : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                with(
                    chain.request().newBuilder()
                ) {
                    addHeader("Accept", "application/json")
                    // The user id and backend host are read on every request, so they follow
                    // changes without a rebuild; addHeader appends rather than replaces existing
                    // values.
                    addHeader("FlUserID", FlipboardManager.getInstance().currentUser.uid)
                    addHeader("FlBackendHost", FlapBaseUrlSettings.baseUrl)
                    return chain.proceed(build())
                }
            }
        }

    }

    companion object {
        /** The setting that points the client at another tracker (its REST API's base URL, ending in "/"). */
        const val PREF_KEY_BASE_URL_OVERRIDE = "pref_key_jira_base_url_override"
    }
}
