// Stand-in for HockeyApp's crash manager (HockeySDK is served, but it refuses the app id the code gives, a placeholder,
// and its service, which would take the crash reports, is gone): this class shadows the library's. A screen registers
// with the app id and its listener; the registration is kept, and no report is ever sent.
package net.hockeyapp.android;

import android.content.Context;

public class CrashManager {
    private static String appIdentifier;
    private static CrashManagerListener listener;

    public static void register(Context context, String appIdentifier, CrashManagerListener listener) {
        CrashManager.appIdentifier = appIdentifier;
        CrashManager.listener = listener;
    }

    /** The app id of the last registration, null before any. */
    public static String getAppIdentifier() {
        return appIdentifier;
    }

    public static CrashManagerListener getListener() {
        return listener;
    }
}
