package network;

import android.content.Context;

import appconfig.DeviceInfo;

/** The dependency component's profile store: the app context and the device. */
public final class ProfileStore {
    final Context context;
    final DeviceInfo deviceInfo;

    public ProfileStore(Context context, DeviceInfo deviceInfo) {
        this.context = context;
        this.deviceInfo = deviceInfo;
    }
}
