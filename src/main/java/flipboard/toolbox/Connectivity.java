/*
 * Asks the system connectivity service for the active network and sorts a connected one into Wi-Fi
 * or mobile.
 */
package flipboard.toolbox;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The device's active network and its kind. */
public class Connectivity {

    /** The active network, or null with none. */
    public static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager gives null, as having no network does.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /**
     * A null, disconnected or still-connecting network gives false.
     */
    public static boolean isWifi(NetworkInfo info) {
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobile(NetworkInfo info) {
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
