/*
 * Builds an HTTP client that runs the given interceptors.
 */
package http;

import java.util.List;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

/** A base HTTP client running the given interceptors. */
public final class OkHttpClientProvider {
    public static OkHttpClient provide(List<Interceptor> interceptors) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        for (Interceptor interceptor : interceptors) {
            // Added in list order, so the first interceptor sees each request first; an empty list
            // gives a plain client.
            builder.addInterceptor(interceptor);
        }
        return builder.build();
    }
}
