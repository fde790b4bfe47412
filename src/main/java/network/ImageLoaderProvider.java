/*
 * Returns a new image loader on each call; no instance is shared between calls.
 */
package network;

import android.content.Context;
import android.content.SharedPreferences;

import appconfig.DeviceInfo;

public final class ImageLoaderProvider {
    public static ImageLoader provide(Context context, DeviceInfo deviceInfo, SharedPreferences settingsPreferences, SharedPreferences cachePreferences) {
        return new ImageLoader();
    }
}
