/*
 * Builds an interceptor that rewrites every outgoing request to carry a User-Agent header made
 * from the device info, then sends it on down the chain.
 */
package http;

import appconfig.DeviceInfo;
import flipboard.service.SocialService;
import network.MentionStore;
import network.ProfileStore;
import network.TagStore;
import okhttp3.Interceptor;

/** The main API's secondary interceptor: tells the server which app, version and device asks. */
public final class InterceptorProvider {
    public static Interceptor provide(DeviceInfo deviceInfo, MentionStore mentionStore, TagStore tagStore, ProfileStore profileStore,
            SocialService user) {
        // header() replaces any User-Agent already set, giving a value shaped like name/1.2
        // (Android 13; maker model).
        return chain -> chain.proceed(chain.request().newBuilder()
                .header("User-Agent", deviceInfo.getAppName() + "/" + deviceInfo.getVersionName() + " (Android " + deviceInfo.getOsVersion()
                        + "; " + deviceInfo.getManufacturer() + " " + deviceInfo.getModel() + ")")
                .build());
    }
}
