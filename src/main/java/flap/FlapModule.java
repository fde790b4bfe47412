package flap;

import java.util.Set;

import com.flipboard.networking.flap.FlapService;
import com.slack.eithernet.ApiResultCallAdapterFactory;
import com.slack.eithernet.ApiResultConverterFactory;
import flipboard.service.FlapBaseUrlSettings;
import okhttp3.OkHttpClient;
import retrofit2.Converter;
import retrofit2.Retrofit;

/** The dependency component's module for the main API: builds its suspend {@link FlapService} on a given client. */
public final class FlapModule {
    public FlapService provideFlapService(OkHttpClient client, Set<Converter.Factory> converterFactories) {
        String baseUrl = FlapBaseUrlSettings.INSTANCE.getBaseUrl();
        Retrofit.Builder builder = new Retrofit.Builder()
                .client(client)
                .baseUrl(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/")
                .addCallAdapterFactory(ApiResultCallAdapterFactory.INSTANCE)
                .addConverterFactory(ApiResultConverterFactory.INSTANCE);
        for (Converter.Factory factory : converterFactories) {
            builder.addConverterFactory(factory);
        }
        return builder.build().create(FlapService.class);
    }
}
