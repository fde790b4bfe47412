/*
 * Turns an incoming push payload into a system notification, and records the push token with the
 * Flea server. onPushReceived checks a package signature and the notification setting, parses the
 * payload, logs usage, makes sure the channel exists, then picks a large-image, small-image or
 * text layout. Image layouts load the bitmap asynchronously and fall back to plain text on error.
 * One static counter supplies both PendingIntent request codes and posted notification ids.
 * Registration state lives in shared preferences plus a volatile in-flight flag guarded by the
 * synchronized register method.
 */
package app.notify2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;

import flipboard.boxer.BoxerApplication;
import flipboard.boxer.gcm.BoxerUrlHandler;
import flipboard.boxer.gui.LaunchActivity;
import flipboard.boxer.model.BoxerItem;
import flipboard.boxer.model.Publisher;
import flipboard.boxer.model.Topic;
import flipboard.boxer.network.FleaClient;
import flipboard.briefings.app.R;
import flipboard.service.FlipboardManager;
import flipboard.service.SocialService;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ImageManager;

import java.util.Map;

import app.util2.Hashing;
import app.util2.PendingIntentFlags;
import app.json.JsonHelper;
import app.experiments.ExperimentsManager;
import app.rx.LoggingDisposableObserver;
import briefing.BriefingIds;
import ads.CrashReporter;

import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

/*
    This class creates and displays a Notification when a push is received.
    It also sends the FCM token to the Flea server.
 */

public class BriefingNotifier {
    /**
     * True while a registration request is in flight; raised inside the synchronized
     * registerWithFlea and lowered through setRegistering from the request's doFinally, so
     * volatile keeps the change visible across threads.
     */
    private static volatile boolean registeringWithFlea;
    /**
     * Static counter used as the posted notification id and the PendingIntent request code; it
     * goes up by one when each PendingIntent is made and after every post, so each post is a new
     * entry.
     */
    public static int notificationId;

    /*
        Determine that notifications should be displayed
     */
    private static boolean areNotificationsEnabled(SharedPreferences prefs) {
        // A missing show_notifications preference counts as enabled; on an unsupported device this
        // is false whatever the preference says, which blocks both display and registration.
        return BoxerApplication.isSupportedOnDevice() && prefs.getBoolean("show_notifications", true);
    }

    private static PendingIntent createContentIntent(Context context, BoxerItem boxerItem, Map<String, String> payload, Bundle notificationUsageExtras) {
        // The rich intent needs every one of item, link URL, publisher id, topic id and topic
        // name; if any is null the code falls through to the plain launch intent below.
        if (!(boxerItem == null || boxerItem.linkURL == null || boxerItem.publisher == null || boxerItem.publisher.id == null || boxerItem.topic == null || boxerItem.topic.id == null || boxerItem.topic.name == null)) {
            // start our main activity as our parent activity
            Intent openIntent = new Intent(context, BoxerUrlHandler.class);
            // The item travels as a JSON string extra, together with the usage bundle and, below,
            // the link as the intent data.
            openIntent.putExtra("item", JsonHelper.toJson(boxerItem));
            openIntent.putExtra("extra_notification_usage", notificationUsageExtras);
            Uri uri = Uri.parse(boxerItem.linkURL);
            openIntent.setData(uri);

            // Pass along the actionURL
            openIntent.putExtra("actionURL", payload.get("actionURL"));
            // Set the intent flags so it's not recreated
            openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // LaunchActivity goes first on the synthesized back stack, so backing out of the
            // opened item lands there instead of leaving the app.
            Intent parentIntent = new Intent(context, LaunchActivity.class);
            // The request code takes the current counter and bumps it, so each PendingIntent is
            // distinct and FLAG_CANCEL_CURRENT only replaces one with the same code. Example:
            // counter 5 gives request code 5 and leaves 6 for the post that follows.
            return TaskStackBuilder
                .create(context)
                .addNextIntent(parentIntent)
                .addNextIntent(openIntent)
                .getPendingIntent(notificationId++, PendingIntentFlags.applyMutability(PendingIntent.FLAG_CANCEL_CURRENT, false));
        }

        // Fallback for a missing or incomplete item: tapping simply opens LaunchActivity, still
        // using and advancing the shared counter.
        Intent openIntent = new Intent(context, LaunchActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(
                context,
                notificationId++,
                openIntent,
                PendingIntentFlags.applyMutability(PendingIntent.FLAG_CANCEL_CURRENT, false)
        );
    }

    private static void showImageNotification(final Context context, final String title, final String summary, BoxerItem boxerItem, final String imageUrl, Bundle notificationUsageExtras, final long dateSent, final Map<String, String> payload) {
        // This per-topic value only feeds setNumber in the show methods; the id the notification
        // is posted under comes from the static counter.
        final int notificationId = getNotificationIdFor(context, boxerItem);
        // Building the content intent here advances the static counter before any post, including
        // the ones that wait for an image.
        final PendingIntent contentIntent = createContentIntent(context, boxerItem, payload, notificationUsageExtras);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "general_briefing");
        // With an image, posting waits for the 768x380 bitmap and runs on the main thread; a load
        // error posts the text layout with no picture instead, so the push is still shown.
        if (imageUrl != null) {
            // Perform this asynchronously so we don't get network on main thread error.
            ImageManager.createRequestBuilder(context)
                .withUrl(imageUrl)
                .getBitmap(768, 380)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<Bitmap>() {
                    @Override
                    public void accept(Bitmap bitmap) {
                        showBigPictureNotification(context, builder, contentIntent, title, summary, notificationId, bitmap, dateSent);
                    }
                })
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        showTextNotification(context, builder, contentIntent, title, summary, notificationId, null, dateSent);
                    }
                })
                .subscribe(new LoggingDisposableObserver());

        } else {
            // No image URL: post the text layout at once.
            showTextNotification(context, builder, contentIntent, title, summary, notificationId, null, dateSent);
        }
    }

    public static void showSmallImageNotification(final Context context, final String title, final String summary, BoxerItem boxerItem, final String imageUrl, final Bundle notificationUsageExtras, final long dateSent, final Map<String, String> payload) {
        final int notificationId = getNotificationIdFor(context, boxerItem);
        final PendingIntent contentIntent = createContentIntent(context, boxerItem, payload, notificationUsageExtras);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "general_briefing");
        // Here the 300x300 bitmap becomes the large icon of the text layout rather than a big
        // picture; a load error posts the same layout without the icon.
        if (imageUrl != null) {
            // Perform this asynchronously so we don't get network on main thread error.
            ImageManager.createRequestBuilder(context)
                .withUrl(imageUrl)
                .getBitmap(300, 300)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<Bitmap>() {
                    @Override
                    public void accept(Bitmap bitmap) {
                        showTextNotification(context, builder, contentIntent, title, summary, notificationId, bitmap, dateSent);
                    }
                })
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        showTextNotification(context, builder, contentIntent, title, summary, notificationId, null, dateSent);
                    }
                })
                .subscribe(new LoggingDisposableObserver());
        } else {
            showTextNotification(context, builder, contentIntent, title, summary, notificationId, null, dateSent);
        }
    }

    /**
     * Returns the payload's send time, or the current time when it is absent or not a valid long:
     * "42" gives 42, while null or "abc" gives now.
     */
    private static long parseDateSent(String dateSent) {
        try {
            if (dateSent != null) {
                return Long.parseLong(dateSent);
            }
        } catch (Exception e) {
            // ignore
        }
        return System.currentTimeMillis();
    }

    /**
     * Keys the id by topic id, using the fixed key briefing when the item, its topic or the topic
     * id is missing.
     */
    private static int getNotificationIdFor(Context context, BoxerItem boxerItem) {
        String idd = "briefing";
        if (boxerItem != null && boxerItem.topic != null && boxerItem.topic.id != null) {
            idd = boxerItem.topic.id;
        }
        return BriefingIds.idFor(context, idd);
    }

    /**
     * Handles one push: it returns silently if the signature check fails or notifications are off;
     * otherwise it always logs a received event, then either shows a notification or logs the push
     * as dropped.
     */
    public static void onPushReceived(Context context, Map<String, String> payload) {
        if (!isGoogleServicesSignatureValid(context.getPackageManager())) {
            return;
        }
        SharedPreferences prefs = BoxerApplication.getInstance().getPreferences();
        if (!areNotificationsEnabled(prefs)) {
            return;
        }
        final String summary = payload.get("alert");
        final String actionURL = payload.get("actionURL");
        final String smallImage = payload.get("smallImage");
        final String largeImage = payload.get("largeImage");
        final String dateSentString = payload.get("dateSent");
        final long dateSent = parseDateSent(dateSentString);
        final String usageEventType = payload.get("usage_event_type");
        final String flabExperimentId = payload.get("flab_experiment_id");
        final String flabCellId = payload.get("flab_cell_id");

        // The title is always the app name; the payload's alert text becomes the body.
        final String title = context.getResources().getString(R.string.app_name);

        BoxerItem boxerItem = null;
        // The optional briefing entry becomes a partial item; absent keys leave fields null, which
        // later routes a tap to the plain launch intent.
        JsonObject boxerItemJson = JsonHelper.fromJson(payload.get("briefing"), JsonObject.class);
        if (boxerItemJson != null) {
            boxerItem = new BoxerItem();
            if (boxerItemJson.has("url")) {
                boxerItem.linkURL = boxerItemJson.get("url").getAsString();
            }
            JsonObject topicJson = boxerItemJson.getAsJsonObject("topic");
            if (topicJson != null) {
                boxerItem.topic = new Topic();
                if (topicJson.has("id")) {
                    boxerItem.topic.id = topicJson.get("id").getAsString();
                    // A topic name is read only when an id is present, so a name without an id is
                    // ignored.
                    if (topicJson.has("name")) {
                        boxerItem.topic.name = topicJson.get("name").getAsString();
                    }
                }
            }
            JsonObject publisherJson = boxerItemJson.getAsJsonObject("publisher");
            if (publisherJson != null) {
                boxerItem.publisher = new Publisher();
                if (publisherJson.has("id")) {
                    boxerItem.publisher.id = publisherJson.get("id").getAsString();
                }
            }
        }

        // The received event goes out before any display decision, so a dropped push logs both
        // received and dropped.
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.system_notification, UsageEvent.EventCategory.push_message);
        event.set(UsageEvent.CommonEventData.method, "received");
        if (actionURL != null) {
            event.set(UsageEvent.CommonEventData.url, actionURL);
        }
        event.set(UsageEvent.CommonEventData.type, usageEventType);
        event.submit();
        // A client experiment is recorded only when both the experiment id and the cell id are
        // present.
        if (flabExperimentId != null && flabCellId != null) {
            ExperimentsManager.setClientExperiment(flabExperimentId, flabCellId);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a notification needs a channel; general_briefing is created with low
        // importance only when it does not exist yet, so these settings apply on first creation
        // only.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager != null) {
                NotificationChannel newsChannel = notificationManager.getNotificationChannel("general_briefing");
                if (newsChannel == null) {
                    NotificationChannel channel = new NotificationChannel(
                            "general_briefing",
                            context.getString(R.string.app_name),
                            NotificationManager.IMPORTANCE_LOW
                    );
                    channel.enableLights(true);
                    channel.setLightColor(ContextCompat.getColor(context, flipboard.core.R.color.brand_red));
                    notificationManager.createNotificationChannel(channel);
                }
            } else {
                // Obviously something is very broken on this installation.
                CrashReporter.reportNonFatal(new RuntimeException("Briefing NotificationManager was null trying to show a notification with channel"), null);
            }
        }
        // A null or empty alert drops the push; a large image wins over a small one, and with
        // neither the small-image path posts text only.
        if (!TextUtils.isEmpty(summary)) {
            Bundle notificationUsageExtras = new Bundle();
            // elapsedRealtime stores when display was requested on the monotonic clock, unaffected
            // by wall-clock changes.
            notificationUsageExtras.putLong("dateDisplayed", SystemClock.elapsedRealtime());
            notificationUsageExtras.putString("usage_event_type", usageEventType);
            if (largeImage != null) {
                showImageNotification(context, title, summary, boxerItem, largeImage, notificationUsageExtras, dateSent, payload);
            } else {
                showSmallImageNotification(context, title, summary, boxerItem, smallImage, notificationUsageExtras, dateSent, payload);
            }
            // Set right away, before any async image load has finished or failed.
            FlipboardManager.getInstance().setNavFrom("briefing_push_notification");
        } else {
            UsageEvent notificationEvent = UsageEvent.create(UsageEvent.EventAction.system_notification, UsageEvent.EventCategory.push_message);
            if (actionURL != null) {
                notificationEvent.set(UsageEvent.CommonEventData.url, actionURL);
            }
            notificationEvent
                    .set(UsageEvent.CommonEventData.method, "dropped")
                    .set(UsageEvent.CommonEventData.error, "no message")
                    .submit();
        }
    }

    /**
     * Looks up the package's signatures and returns true on the first whose SHA-1 matches the
     * fixed digest; a missing package, no signatures or no match all give false.
     */
    public static boolean isGoogleServicesSignatureValid(PackageManager packageManager) {
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo("com.google.android.gsf", 64);
            if (packageInfo != null && packageInfo.signatures != null) {
                for (Signature signature : packageInfo.signatures) {
                    if ("bab732cc517bcaa54ab79390e565aebbcd71c86f".equals(Hashing.sha1(signature.toCharsString()))) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return false;
    }

    private static boolean isRegisteredWithFlea() {
        SharedPreferences prefs = BoxerApplication.instance.getPreferences();
        return prefs.getBoolean("registered_fcm_with_flea", false);
    }

    /**
     * Posts the big-picture layout; the bitmap fills the expanded view, with the alert as its
     * summary line.
     */
    static void showBigPictureNotification(
        Context context,
        NotificationCompat.Builder builder,
        PendingIntent contentIntent,
        String title,
        String summary,
        int notificationId,
        Bitmap bitmap, long dateSent
    ) {
        builder.setContentIntent(contentIntent);
        builder.setSmallIcon(flipboard.core.R.drawable.flipboard_status_bar);
        // The badge number is the per-topic id passed in, not the id used to post.
        builder.setNumber(notificationId);
        // A zero or negative send time falls back to now.
        builder.setWhen(dateSent > 0 ? dateSent : System.currentTimeMillis());
        builder.setContentTitle(title);
        builder.setContentText(summary);
        // Without a bitmap this degrades to the expanded-text layout, the same as
        // showTextNotification.
        if (bitmap != null) {
            NotificationCompat.BigPictureStyle bigPictureGenerator = new NotificationCompat.BigPictureStyle(builder);
            bigPictureGenerator.bigPicture(bitmap);
            bigPictureGenerator.setSummaryText(summary);
        } else {
            NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle(builder);
            textStyle.bigText(summary);
        }
        builder.setTicker(summary);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        // Auto-cancel dismisses the notification when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Posting under the static counter and then bumping it gives every post in this process a
        // new id, so a later push for the same topic adds an entry rather than replacing one.
        notificationManager.notify(BriefingNotifier.notificationId, notification);
        BriefingNotifier.notificationId++;
    }

    /**
     * Posts the expanded-text layout, with the optional bitmap as large icon; id, timestamp and
     * auto-cancel follow the same rules as showBigPictureNotification.
     */
    static void showTextNotification(
        Context context,
        NotificationCompat.Builder builder,
        PendingIntent contentIntent,
        String title,
        String summary,
        int notificationId,
        Bitmap bitmap,
        long dateSent
    ) {
        builder.setContentIntent(contentIntent);
        builder.setSmallIcon(flipboard.core.R.drawable.flipboard_status_bar);
        builder.setNumber(notificationId);
        if (bitmap != null) {
            builder.setLargeIcon(bitmap);
        }
        builder.setWhen(dateSent > 0 ? dateSent : System.currentTimeMillis());
        builder.setContentTitle(title);
        builder.setContentText(summary);
        NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle(builder);
        textStyle.bigText(summary);
        builder.setTicker(summary);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(BriefingNotifier.notificationId, notification);
        BriefingNotifier.notificationId++;
    }

    /**
     * Pairs the token with the current user and leaves every decision about sending a request to
     * registerWithFlea.
     */
    public static void registerForGcm(String token) {
        SocialService user = FlipboardManager.getInstance().getCurrentUser();
        registerWithFlea(user, token);
    }

    /**
     * apply writes to disk asynchronously, but reads through the same preferences see the new
     * value at once, so the next isRegisteredWithFlea check already reflects it.
     */
    public static void setRegisteredWithFlea(boolean registered) {
        BoxerApplication.instance
            .getPreferences()
            .edit()
            .putBoolean("registered_fcm_with_flea", registered)
            .apply();
    }

    /**
     * Registers the GCM token with the Flea server. Registration will take place only if notifications are
     * enabled and if it has not already been supplied (cached locally).
     */
    public static synchronized void registerWithFlea(SocialService user, String token) {
        // Only one registration request may be in flight at a time.
        if (!user.isAccountMissing()) {
            // Goes on only when isAccountMissing is true; for any other user this returns with no
            // request.
            return;
        }
        SharedPreferences preferences = BoxerApplication.getInstance().getPreferences();
        // Skips when notifications are off, the token is already recorded as registered, or a
        // request is still in flight.
        if (!areNotificationsEnabled(preferences) || isRegisteredWithFlea() || registeringWithFlea) {
            return;
        }
        // The flag is raised under the method's lock before the request starts, so a concurrent
        // caller returns at the check above.
        registeringWithFlea = true;
        System.out.println("Registering with Flea");
        new RuntimeException().printStackTrace();
        // Only a completed request records registration; doFinally lowers the in-flight flag on
        // completion, error or disposal, so a failed attempt is retried on a later call.
        FleaClient.getInstance().notifyFleaForGcm(token, true)
            .doOnComplete(new Action() {
                @Override
                public void run() {
                    setRegisteredWithFlea(true);
                }
            }).doFinally(new Action() {
            @Override
            public void run() {
                setRegistering(false);
            }
        }).subscribe(new LoggingDisposableObserver<>());
    }

    /**
     * Lowers or raises the in-flight flag that registerWithFlea checks; it is not synchronized,
     * and volatile alone makes the write visible.
     */
    public static void setRegistering(boolean regging) {
        registeringWithFlea = regging;
    }

    public static synchronized void unregisterWithFlea(SocialService user, String token) {
        // Uses the same isAccountMissing gate as registerWithFlea, then acts only when the token
        // is recorded as registered.
        if (!user.isAccountMissing()) {
            return;
        }
        if (!isRegisteredWithFlea()) {
            return;
        }
        // The local flag is cleared before the request and whatever its outcome, so a failed
        // unregister is not retried here and a later registerWithFlea may send again.
        setRegisteredWithFlea(false);
        FleaClient.getInstance().notifyFleaForGcm(token, false)
            .subscribe(new LoggingDisposableObserver<>());
    }
}
