package flap;

import java.util.Set;

import appconfig.Config;
import com.flipboard.networking.flap.FlapService;
import dagger.internal.Preconditions;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import retrofit2.Converter;

/** The main API's service: the base client with the network, primary and secondary interceptors, through the module. */
public final class FlapServiceBuilder {
    public static FlapService provide(FlapModule module, OkHttpClient client, Config config, Interceptor networkInterceptor,
            Interceptor primaryInterceptor, Interceptor secondaryInterceptor, Set<Converter.Factory> converterFactories) {
        OkHttpClient flapClient = client.newBuilder()
                .addInterceptor(primaryInterceptor)
                .addInterceptor(secondaryInterceptor)
                .addNetworkInterceptor(networkInterceptor)
                .build();
        return Preconditions.checkNotNullFromProvides(module.provideFlapService(flapClient, converterFactories));
    }
}
