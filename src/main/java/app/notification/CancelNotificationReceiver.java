/*
 * Cancels the posted notification whose id arrives as an extra, such as from the alarm
 * DelayedNotification schedules.
 */
package app.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives alarms to cancel notifications.
 *
 */
public class CancelNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra yields -1, which the check skips, so nothing is cancelled.
        int id = intent.getIntExtra("extra_notification_id", -1);
        if (id >= 0) {
            BaseNotification.cancel(context, id);
        }
    }


}
