package flap;

import appconfig.Config;
import appconfig.DeviceInfo;
import flipboard.service.SocialService;
import network.MentionStore;
import network.TagStore;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;

/** The main API's primary interceptor: names the signed-in user on each request (a userid already there is kept). */
public final class PrimaryInterceptorProvider {
    public static Interceptor provide(FlapModule module, DeviceInfo deviceInfo, TagStore tagStore, MentionStore mentionStore,
            Config config, SocialService user) {
        return chain -> {
            HttpUrl url = chain.request().url();
            if (url.queryParameter("userid") != null || user.uid == null) {
                return chain.proceed(chain.request());
            }
            return chain.proceed(chain.request().newBuilder().url(url.newBuilder().setQueryParameter("userid", user.uid).build()).build());
        };
    }
}
