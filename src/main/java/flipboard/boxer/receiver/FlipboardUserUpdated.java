/*
 * Turns a user-updated broadcast into a UserUpdatedEvent on the application event bus. The event
 * carries the current user, read from the content provider when the broadcast arrives; the
 * intent's own extras are ignored.
 */
package flipboard.boxer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import flipboard.boxer.BoxerApplication;
import flipboard.boxer.model.User;
import flipboard.boxer.settings.FlipboardContentProvider;

/**
 * Listens for when user info has been updated.
 */
public class FlipboardUserUpdated extends BroadcastReceiver {

    public static class UserUpdatedEvent {
        public User user;

        public UserUpdatedEvent(User user) {
            this.user = user;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BoxerApplication.instance.eventBus.post(new UserUpdatedEvent(FlipboardContentProvider.getCurrentUser()));
    }

}
