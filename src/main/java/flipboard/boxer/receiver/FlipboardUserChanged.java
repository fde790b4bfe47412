/*
 * Handles account-change broadcasts that carry tokens, a service name and an action id, and
 * records the last service name and sign-out flag in static fields. A sign-out of the flipboard
 * service, or a sign-out with no service name, unregisters the push registration, resets topics,
 * feeds, followed publishers and the stored token, and notifies listeners over the event bus.
 * Otherwise, when both tokens are present and differ from a complete cached pair, it re-registers
 * push with the old token and reloads followed publishers.
 */
package flipboard.boxer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import flipboard.boxer.BoxerApplication;
import flipboard.boxer.gcm.FleaGcmRegistrationService;
import flipboard.boxer.gui.BoxerActivity;
import flipboard.boxer.network.AccessToken;
import flipboard.boxer.network.OAuthManager;
import flipboard.boxer.settings.FeedManager;
import flipboard.boxer.settings.PublisherManager;
import flipboard.boxer.settings.TopicManager;
import flipboard.toolbox.AppStateHelper;

/**
 * Listens for Flipboard user changes. This includes sign-in and
 * sign-out and can be of any service name.
 */
public class FlipboardUserChanged extends BroadcastReceiver {

    /**
     * Overwritten on every broadcast, so these reflect only the most recent one.
     */
    public static String serviceName;
    public static boolean signedOut;

    public static class SignedOutEvent {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String newToken = intent.getStringExtra("sstream.api.access.token");
        String refreshToken = intent.getStringExtra("sstream.api.refresh.token");
        serviceName = intent.getStringExtra("service_name");
        // A missing action id defaults to 1, so only an explicit 0 counts as a sign-out.
        signedOut = intent.getIntExtra("sstream.api.action.id", 1) == 0;

        //action id 0 for the flipboard service means a sign-out
        boolean shouldSignOut = signedOut && (serviceName == null || serviceName.equals("flipboard"));
        if (shouldSignOut || (newToken != null && refreshToken != null)) {
            AccessToken accessToken = OAuthManager.getInstance().getCachedAccessToken();

            if (shouldSignOut) {
                Intent service = new Intent(context, FleaGcmRegistrationService.class);
                // Sends an empty string rather than null when nothing is cached.
                service.putExtra("old_access_token", accessToken == null ? "" : accessToken.access_token);
                service.putExtra("should_only_unregister", true);
                BoxerApplication.instance.startService(service);

                //clear the topics
                TopicManager.getInstance().reset();
                FeedManager.getInstance().clearCache();
                PublisherManager.getInstance().reloadFollowed();
                OAuthManager.getInstance().flushToken();
                //clear the get started pref
                BoxerApplication.instance.getPreferences().edit()
                        .putBoolean("has_tapped_get_started", false)
                        .apply();
                // The relaunch event is posted only while the app is in the foreground;
                // SignedOutEvent is posted regardless.
                if (AppStateHelper.getInstance().isForeground()) {
                    BoxerApplication.instance.eventBus.post(new BoxerActivity.RelaunchAppEvent());
                }
                //signal to other objects that user has signed out
                BoxerApplication.instance.eventBus.post(new SignedOutEvent());
            }
            else {
                boolean createdToken = false;
                if (accessToken == null) {
                    accessToken = new AccessToken();
                    createdToken = true;
                }

                // Tokens are compared only when the cached pair is complete; a cached token
                // missing either part triggers no re-registration.
                if (accessToken.access_token != null && accessToken.refresh_token != null) {
                    //check if they are different
                    if (!accessToken.access_token.equals(newToken) || !accessToken.refresh_token.equals(refreshToken)) {
                        Intent service = new Intent(context, FleaGcmRegistrationService.class);
                        // createdToken is true only when nothing was cached, in which case an
                        // empty old token is sent.
                        service.putExtra("old_access_token", createdToken ? "" : accessToken.access_token);
                        service.putExtra("should_only_unregister", false);
                        BoxerApplication.instance.startService(service);

                        PublisherManager.getInstance().reloadFollowed();
                    }
                }
            }
        }
    }
}
