/*
 * Turns a subclass's asynchronously built notification into a posted system notification. A
 * subclass supplies build, which emits the Notification. prepare attaches the shared delete intent
 * to whatever build emits. show subscribes to prepare, makes sure the target channel exists on
 * Android O and later, and posts under the instance's id. That id is also the request code of the
 * tap PendingIntent from createPendingIntent, so posts and tap intents for one id replace earlier
 * ones rather than stacking; notification-manager failures are reported as non-fatal instead of
 * thrown.
 */
package app.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import io.reactivex.rxjava3.functions.Function;

import flipboard.activities.LaunchActivity;
import flipboard.core.R;
import flipboard.service.FlipboardUrlHandler;
import flipboard.util.Logger;

import io.reactivex.rxjava3.core.Observable;

import ads.CrashReporter;

import app.rx.LoggingDisposableObserver;
import app.rx.ValueHolder;

import app.util2.PendingIntentFlags;

/**
 * Base class for displaying notifications.
 */
public abstract class BaseNotification {
    public static final Logger log = Logger.get2("notification");
    /**
     * Shared error handler for image loads: any failure becomes an empty holder (RxJava 3 does not
     * allow null items), so the notification can still be built without the picture.
     */
    protected static final Function<Throwable, ValueHolder<Bitmap>> nullOnError = new Function<Throwable, ValueHolder<Bitmap>>() {
        @Override
        public ValueHolder<Bitmap> apply(Throwable throwable) {
            return new ValueHolder<Bitmap>(null);
        }
    };

    public static int baseId = 10000;

    /**
     * Subclasses emit the finished Notification here, possibly after loading data asynchronously;
     * if it completes without emitting, show posts nothing.
     */
    protected abstract Observable<Notification> build(Context context, String channelId);

    /**
     * Static so broadcast receivers can remove a posted notification knowing only its id, without
     * an instance.
     */
    public static void cancel(Context context, int notificationId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    /**
     * Serves both as the notification id for notify and cancel and as the request code of the
     * content PendingIntent.
     */
    int id;
    /**
     * Read when prepare's map runs, not when prepare is called, so a setDeleteIntent call still
     * applies to any emission that happens after it; null leaves the notification without a delete
     * intent.
     */
    PendingIntent deleteIntent;

    public BaseNotification(int id) {
        this.id = id;
    }

    public Observable<Notification> prepare(Context context, String channelId) {
        return build(context, channelId).map(new Function<Notification, Notification>() {
            @Override
            public Notification apply(Notification notification) {

                if (notification != null) {
                    notification.deleteIntent = deleteIntent;
                }
                return notification;
            }
        });
    }

    /**
     * Builds a back stack with the launch activity under the URL handler, so leaving the handled
     * URL returns to the launch screen rather than out of the app. The usage bundle and the id
     * travel as extras; a null url leaves the intent without data. FLAG_CANCEL_CURRENT with
     * request code id means a second call for the same id discards the earlier PendingIntent and
     * its extras.
     */
    protected PendingIntent createPendingIntent(Context context, String url, Bundle usage) {
        Intent notificationIntent = new Intent(context, FlipboardUrlHandler.class);
        notificationIntent.putExtra("extra_notification_usage", usage);
        notificationIntent.putExtra("extra_notification_id", id);

        if (url != null) {
            notificationIntent.setData(Uri.parse(url));
        }
        Intent bottomIntent = LaunchActivity.createIntent(context, "push_notification");

        TaskStackBuilder builder = TaskStackBuilder.create(context);
        builder.addNextIntent(bottomIntent);
        builder.addNextIntent(notificationIntent);

        return builder.getPendingIntent(id, PendingIntentFlags.applyMutability(PendingIntent.FLAG_CANCEL_CURRENT, false));
    }


    public int getId() {
        return id;
    }

    public void setDeleteIntent(PendingIntent deleteIntent) {
        this.deleteIntent = deleteIntent;
    }

    /**
     * Each call subscribes again, so build runs again and the result is re-posted under the same
     * id, replacing the earlier notification.
     */
    public void show(Context context, String channelId) {
        prepare(context, channelId).subscribe(new LoggingDisposableObserver<Notification>() {
            @Override
            public void onNext(Notification notification) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (notificationManager != null) {
                        // Channel settings below apply only when the channel is first created; an
                        // existing channel with this id keeps its name, importance and lights.
                        if (notificationManager.getNotificationChannel(channelId) == null) {
                            /* NotificationManager.IMPORTANCE_HIGH=4 (high),
                             NotificationManager.IMPORTANCE_DEFAULT=3 (medium),
                             NotificationManager.IMPORTANCE_LOW=2 (low),
                             NotificationManager.IMPORTANCE_MIN=1 (min). **/
                            NotificationChannel channel;
                            // Only the "breaking_news" id gets high importance and its own name;
                            // any other id, for example "news", becomes a low-importance channel
                            // named with the app title.
                            if (channelId.equals("breaking_news")) {
                                channel = new NotificationChannel(channelId,
                                        context.getString(R.string.notification_channel_breaking_news),
                                        NotificationManager.IMPORTANCE_HIGH);
                            } else {
                                channel = new NotificationChannel(channelId, context.getString(R.string.flipboard_app_title),
                                        NotificationManager.IMPORTANCE_LOW);
                            }

                            channel.enableLights(true);
                            channel.setLightColor(ContextCompat.getColor(context, R.color.brand_red));

                            notificationManager.createNotificationChannel(channel);
                        }
                    } else {
                        // Reported but not thrown; the posting block below then skips because the
                        // manager is null.
                        CrashReporter.reportNonFatal(new RuntimeException("NotificationManager was null trying to show a notification with channel"), null);
                    }
                }

                // Below O there is no channel step, so a null manager is skipped here without a
                // report.
                if (notificationManager != null) {
                    try {
                        notificationManager.notify(id, notification);
                    } catch (SecurityException e) {
                        CrashReporter.reportNonFatal(new RuntimeException(e), notification.toString());
                    } catch (Exception e) {
                        CrashReporter.reportNonFatal(new RuntimeException(e), "notification class: " + notification.getClass().getSimpleName() + ", " + notification.toString());
                    }
                }
            }
        });
    }


}
