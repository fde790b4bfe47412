package flipboard.boxer.network

import dt.d0_2
import dt.w_2
import flipboard.boxer.BoxerApplication
import flipboard.service.FlipboardManager
import app.json.JsonHelper as AppJson
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object BoxerClient {
    private const val WELNETIX_BASE_URL = "https://bapi.news.example/"

    /**
     * Built once, on first access. The interceptor reads the locale on each request, so changing
     * the locale later needs no rebuild.
     */
    val client: BoxerNetwork by lazy {
        val httpClient = FlipboardManager.instance.networkManager.okHttpClient.z()
        httpClient.L().add(object : w_2 {
            override fun intercept(chain: w_2.a_2): d0_2 {
                var url = chain.request().k()

                // Put the current locale of the device into the "locale" query parameter
                val currentLocale = BoxerApplication.instance.localeManager.currentLocale
                // Every request carries the current locale, either the override or the device
                // default, as the "locale" query parameter.
                url = url.k()
                        .e("locale", currentLocale)
                        .f()

                return chain.a(chain.request().i()
                        .k(url)
                        .b())
            }
        })

        Retrofit.Builder()
                .baseUrl(WELNETIX_BASE_URL)
                .client(httpClient.b())
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(AppJson.gson))
                .build()
                .create(BoxerNetwork::class.java)
    }
}
