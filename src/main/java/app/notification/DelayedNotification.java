/*
 * Posts another notification's content under that notification's id, then arranges for it to be
 * removed at a wall-clock time. build forwards to the delegate, while show posts and then sets an
 * alarm that fires CancelNotificationReceiver with the same id.
 */
package app.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import flipboard.service.FlipboardManager;

import io.reactivex.rxjava3.core.Observable;

import app.util2.PendingIntentFlags;

/**
 * Shows a notification and schedules its cancellation at a given time.
 */
public class DelayedNotification extends BaseNotification {
    private final BaseNotification delegate;
    private final long triggerAtMillis;

    /**
     * Wraps a delegate notification that is cancelled at {@code triggerAtMillis} (wall clock time).
     */
    public DelayedNotification(BaseNotification delegate, long triggerAtMillis) {
        // Sharing the delegate's id makes the alarm cancel exactly the notification this object
        // posts.
        super(delegate.getId());
        this.delegate = delegate;
        this.triggerAtMillis = triggerAtMillis;
    }

    @Override
    protected Observable<Notification> build(Context context, String channelId) {
        return delegate.build(context, channelId);
    }

    @Override
    public void show(Context context, String channelId) {
        super.show(context, channelId);

        // The alarm intents use the context from the manager singleton, not the context passed to
        // show.
        Intent intent = new Intent(FlipboardManager.getInstance2().getContext(), CancelNotificationReceiver.class);
        intent.putExtra("extra_notification_id", getId());
        // Request code 0 and the same receiver make these PendingIntents match each other, since
        // extras are ignored in matching, so FLAG_CANCEL_CURRENT replaces any earlier one and only
        // the newest scheduled cancel remains.
        PendingIntent pendingIntent = PendingIntent.
                getBroadcast(
                        FlipboardManager.getInstance2().getContext(),
                        0, intent,
                        PendingIntentFlags.applyMutability(PendingIntent.FLAG_CANCEL_CURRENT, false));

        AlarmManager am = (AlarmManager) FlipboardManager.getInstance2().getContext().getSystemService(Context.ALARM_SERVICE);
        // RTC takes wall-clock milliseconds and does not wake the device, so the cancel can run
        // later than triggerAtMillis.
        am.set(AlarmManager.RTC, triggerAtMillis, pendingIntent);
    }
}
