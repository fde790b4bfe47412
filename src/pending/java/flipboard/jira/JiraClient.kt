package flipboard.jira

import dt.d0_2
import dt.w_2
import flipboard.service.FlapBaseUrlSettings
import flipboard.service.FlipboardManager
import app.json.JsonHelper as GsonProvider
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class JiraClient {

    /**
     * Each JiraClient builds its own api on first getApi(). ApiFactory holds no state.
     */
    private val apiHolder = lazy(ApiFactory)

    fun getApi(): JiraApi {
        return apiHolder.value
    }

    private object ApiFactory : () -> JiraApi {
        override fun invoke(): JiraApi {
            val httpClientBuilder = FlipboardManager.getInstance()
                .networkManager
                .httpClient
                .z()

            httpClientBuilder.M().add(AuthInterceptor())

            // Retrofit needs a base URL ending in "/", so relative paths such as "issue" resolve
            // under api/2.
            val api = Retrofit.Builder()
                .baseUrl("https://issues.example/rest/api/2/")
                .client(httpClientBuilder.b())
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(GsonProvider.getGson()))
                .build()
                .create(JiraApi::class.java)
            return api
        }

        private class AuthInterceptor : w_2 {
            override fun intercept(chain: w_2.a_2): d0_2 {
                with(
                    chain.request().i()
                ) {
                    a("Accept", "application/json")
                    // The user id and backend host are read on every request, so they reflect
                    // values at send time, not at client creation.
                    a("FlUserID", FlipboardManager.getInstance().currentUser.uid)
                    a("FlBackendHost", FlapBaseUrlSettings.baseUrl)
                    return chain.a(b())
                }
            }
        }

    }

    companion object
}
