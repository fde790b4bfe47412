/*
 * Forwards a clear request carrying an id to NotificationDisplay.clear, run on the main thread.
 */
package app.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Receives broadcasts to clear notifications.
 *
 */
public class ClearNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A missing extra passes -1 through unchanged; this receiver does not filter it.
                int id = intent.getIntExtra("extra_clear_id", -1);
                NotificationDisplay.clear(context, id);
            }
        });
    }

}
