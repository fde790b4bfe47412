// Stand-in for HockeyApp's crash manager (HockeySDK is served, but it refuses the app id the code gives, a placeholder,
// and its service, which would take the crash reports, is gone): this class shadows the library's. A screen registers
// with the app id and its listener; no report is ever sent.
package net.hockeyapp.android;

import android.content.Context;

public class CrashManager {
    public static void register(Context context, String appIdentifier, CrashManagerListener listener) {
    }
}
