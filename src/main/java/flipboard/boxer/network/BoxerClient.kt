/*
 * Lazily builds one Retrofit implementation of BoxerNetwork on first access to client. It starts
 * from a new builder derived from the shared HTTP client and adds an interceptor that tags every
 * request with the current locale. The base URL override preference is read only at that moment,
 * so changing it later does not affect a client that is already built.
 */
package flipboard.boxer.network

import flipboard.boxer.BoxerApplication
import flipboard.service.FlipboardManager
import flipboard.service.settingsPreferences
import app.json.JsonHelper
import okhttp3.Interceptor
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object BoxerClient {
    private const val WELNETIX_BASE_URL = "https://bapi.news.example/"
    /** Kept in settings preferences, like the Flea base URL override; unset means the app default. */
    private const val PREF_KEY_BASE_URL_OVERRIDE = "pref_key_welnetix_base_url_override"

    val client: BoxerNetwork by lazy {
        val httpClient = FlipboardManager.instance.networkManager.httpClient.newBuilder()
        // Runs on every call, so a locale change reaches the next request; addQueryParameter
        // appends, so a URL that already carries locale ends up with a second one.
        httpClient.interceptors().add(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                var url = chain.request().url

                // Put the current locale of the device into the "locale" query parameter
                val currentLocale = BoxerApplication.instance.localeManager.currentLocale
                url = url.newBuilder()
                        .addQueryParameter("locale", currentLocale)
                        .build()

                return chain.proceed(chain.request().newBuilder()
                        .url(url)
                        .build())
            }
        })

        Retrofit.Builder()
                .baseUrl(settingsPreferences.getString(PREF_KEY_BASE_URL_OVERRIDE, null) ?: WELNETIX_BASE_URL)
                .client(httpClient.build())
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(JsonHelper.gson))
                .build()
                .create(BoxerNetwork::class.java)
    }
}
