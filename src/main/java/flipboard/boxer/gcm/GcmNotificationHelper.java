package flipboard.boxer.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

import flipboard.boxer.network.FleaClient;

/**
 * The push registration of this device with the briefing server.
 */
public class GcmNotificationHelper {

    /** The reader's notification setting ("show_notifications"); on until turned off. */
    public static boolean isNotificationEnabled(SharedPreferences preferences) {
        return preferences.getBoolean("show_notifications", true);
    }

    /**
     * Registers the device for the briefing's pushes: the push service's token is kept as the registration id and sent
     * to the briefing server (off the main thread).
     */
    public static void register(Context context, final SharedPreferences preferences) {
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
            preferences.edit().putString("registration_id", token).apply();
            FleaClient.getInstance().notifyFleaForGcm(token, true)
                    .subscribe(result -> { }, e -> Log.w("boxer", "push registration failed", e));
        });
    }

    /**
     * Moves the registration to the current user: it is taken off the account of the old access
     * token (when there was one) and, unless only that was asked for, registered again with the
     * current token. Blocks; call it off the main thread.
     */
    public static void updateRegistration(String oldAccessToken, String registrationId, boolean shouldOnlyUnregister) {
        if (!oldAccessToken.isEmpty()) {
            FleaClient.getInstance().flea.unregisterGcmToken(oldAccessToken, registrationId)
                    .blockingSubscribe(result -> { }, e -> Log.w("boxer", "push unregistration failed", e));
        }
        if (!shouldOnlyUnregister) {
            FleaClient.getInstance().notifyFleaForGcm(registrationId, true)
                    .blockingSubscribe(result -> { }, e -> Log.w("boxer", "push registration failed", e));
        }
    }
}
