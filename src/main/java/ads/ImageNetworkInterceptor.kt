package ads

import okhttp3.Interceptor
import okhttp3.Response
import java.util.concurrent.TimeUnit

/**
 * Network interceptor of the image HTTP client: images don't change at their URL, so a successful
 * image response that doesn't allow caching is stored in the disk cache for [MAX_AGE_DAYS] days.
 * That lets a cached image be shown later without the network.
 */
class ImageNetworkInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        val cacheControl = response.cacheControl
        if (!response.isSuccessful || cacheControl.maxAgeSeconds > 0 && !cacheControl.noStore && !cacheControl.noCache) {
            return response
        }
        return response.newBuilder()
            .removeHeader("Pragma")
            .header("Cache-Control", "public, max-age=" + TimeUnit.DAYS.toSeconds(MAX_AGE_DAYS))
            .build()
    }

    companion object {
        const val MAX_AGE_DAYS = 30L
    }
}
