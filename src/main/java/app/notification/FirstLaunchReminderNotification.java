/*
 * Builds a fixed reminder notification from string and drawable resources; tapping it opens the
 * intent from FirstLaunch.createIntent. Everything is built synchronously and emitted as a single
 * item, so show posts it as soon as it subscribes.
 */
package app.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import io.reactivex.rxjava3.core.Observable;

import flipboard.core.R;

import toolbox.FirstLaunch;

import app.util2.PendingIntentFlags;

/**
 * Reminder notification shown after the first launch.
 */
public class FirstLaunchReminderNotification extends BaseNotification {

    public FirstLaunchReminderNotification() {
        // A fixed id of 4 means every instance posts to, and replaces, the same notification.
        super(4);
    }

    @Override
    protected Observable<Notification> build(Context context, String channelId) {
        String text = context.getResources().getString(R.string.first_launch_reminder_message);
        String title = context.getResources().getString(R.string.first_launch_reminder_title);
        // The extras set start page 1, mark the reminder as the source, and carry the notification
        // id.
        Intent targetIntent = FirstLaunch.createIntent(context, "reminder_notification");
        targetIntent.putExtra("extra_first_launch_start_page", 1);
        targetIntent.putExtra("extra_from_reminder_notification", true);
        targetIntent.putExtra("extra_notification_id", getId());
        // The request code equals the id, so with FLAG_CANCEL_CURRENT a rebuild replaces the
        // earlier PendingIntent and its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, getId(), targetIntent, PendingIntentFlags.applyMutability(PendingIntent.FLAG_CANCEL_CURRENT, false));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.flipboard_status_bar);
        builder.setColor(ContextCompat.getColor(context, R.color.brand_red));
        builder.setContentTitle(title);
        builder.setContentText(text);
        // Re-posting under the same id updates the notification without alerting again.
        builder.setOnlyAlertOnce(true);
        // The light blinks 800 ms on and 1200 ms off; the first argument is the ARGB color.
        builder.setLights(-1, 800, 1200);
        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle(builder);
        // Decoded synchronously on the calling thread when build runs.
        Bitmap image = BitmapFactory.decodeResource(context.getResources(), R.drawable.first_launch_reminder);
        style.bigPicture(image);
        // The summary line shows the message under the expanded picture.
        style.setSummaryText(text);
        builder.setTicker(text);
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        return Observable.just(notification);
    }
}
