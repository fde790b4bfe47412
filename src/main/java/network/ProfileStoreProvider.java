/*
 * Returns a new profile store for the component on every call.
 */
package network;

import android.content.Context;

import appconfig.DeviceInfo;

public final class ProfileStoreProvider {
    public static ProfileStore provide(Context context, DeviceInfo deviceInfo) {
        return new ProfileStore();
    }
}
