/*
 * Handles one queued intent on the IntentService worker thread. It reads an old access token and
 * an unregister-only flag from the extras. Given a stored registration id, it passes all three to
 * GcmNotificationHelper.updateRegistration.
 */
package flipboard.boxer.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import flipboard.boxer.BoxerApplication;

public class FleaGcmRegistrationService extends IntentService {
    public FleaGcmRegistrationService() {
        super("FleaGcmRegistrationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent is expected to carry extras, since getString is called on them directly.
        Bundle extras = intent.getExtras();
        String oldAccessToken = extras.getString("old_access_token");
        boolean shouldOnlyUnregister = extras.getBoolean("should_only_unregister");

        String registrationId = BoxerApplication.instance.getPreferences().getString("registration_id", "");
        // A missing token or an empty stored id (the default when none is saved) skips the update
        // entirely.
        if (oldAccessToken != null && !registrationId.isEmpty()) {
            GcmNotificationHelper.updateRegistration(oldAccessToken, registrationId, shouldOnlyUnregister);
        }
    }
}
