package network;

import android.content.Context;
import android.content.SharedPreferences;

import appconfig.DeviceInfo;

/** The dependency component's image loader: the app context, the device and the settings and cache preferences it loads images by. */
public final class ImageLoader {
    final Context context;
    final DeviceInfo deviceInfo;
    final SharedPreferences settingsPreferences;
    final SharedPreferences cachePreferences;

    public ImageLoader(Context context, DeviceInfo deviceInfo, SharedPreferences settingsPreferences, SharedPreferences cachePreferences) {
        this.context = context;
        this.deviceInfo = deviceInfo;
        this.settingsPreferences = settingsPreferences;
        this.cachePreferences = cachePreferences;
    }
}
