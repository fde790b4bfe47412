/*
 * Turns incoming GCM push messages into system notifications. onReceive rejects the broadcast
 * unless the Google services framework package carries a matching signature, and it ignores
 * non-message types. When notifications are enabled, it builds an Item from the briefing JSON,
 * submits usage events and hands off to the large- or small-image path. Each path picks the tap
 * target and color, creates a PendingIntent, then loads the image through Volley and posts once
 * via postPictureNotification or postTextNotification. All of them share the static notificationId
 * counter, which each PendingIntent and each posted notification advances.
 */
package flipboard.boxer.gcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.JsonObject;

import flipboard.boxer.BoxerApplication;
import flipboard.boxer.app.R;
import flipboard.boxer.gui.LaunchActivity;
import flipboard.boxer.model.Item;
import flipboard.boxer.model.Publisher;
import flipboard.boxer.model.Topic;
import flipboard.boxer.network.BoxerUsageManager;
import flipboard.boxer.network.VolleyManager;
import flipboard.boxer.settings.TopicManager;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.usage.UsageEvent;

public class GcmBroadcastReceiver extends BroadcastReceiver {

    /**
     * Serves as both the PendingIntent request code and the notify id. It is static, so all
     * receivers in the process share it, and it advances when each PendingIntent is created and
     * after each posted notification so later ones do not replace earlier ones.
     */
    public static int notificationId = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The signature check runs before anything else; on failure the broadcast result is
        // RESULT_CANCELED and the message is never read.
        PackageManager pm = context.getPackageManager();
        if (!isGsfSignatureValid(pm)) {
            setResultCode(Activity.RESULT_CANCELED);
            return;
        }


        Bundle extras = intent.getExtras();

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Non-message types, such as deleted-messages or send-error notices, are acknowledged with
        // RESULT_OK and produce no notification or usage event.
        if (!GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            setResultCode(Activity.RESULT_OK);
            return;
        }

        // With notifications disabled in preferences, nothing is parsed or logged, though the
        // result is still RESULT_OK; the intent is expected to have extras here.
        if (!extras.isEmpty() && GcmNotificationHelper.isNotificationEnabled(BoxerApplication.instance.getPreferences())) {
            // Post a notification
            String notificationText = intent.getStringExtra("alert");
            String actionUrl = intent.getStringExtra("actionURL");
            String smallImageUrl = intent.getStringExtra("smallImage");
            String largeImageUrl = intent.getStringExtra("largeImage");
            // Falls back to the receive time when the sender gave no dateSent.
            long dateSent = intent.getLongExtra("dateSent", System.currentTimeMillis());
            String usageEventType = intent.getStringExtra("usage_event_type");
            String flabTestId = intent.getStringExtra("flab_experiment_id");
            String flabBucketId = intent.getStringExtra("flab_cell_id");

            String title = context.getResources().getString(R.string.app_name);
            String briefingJson = intent.getStringExtra("briefing");
            Item item = null;
            // Gson returns null for a missing or empty briefing string, leaving item null, which
            // later routes the tap to LaunchActivity.
            JsonObject jo = BoxerApplication.gson.fromJson(briefingJson, JsonObject.class);
            if (jo != null) {
                item = new Item();
                if (jo.has("url")) {
                    item.linkURL = jo.get("url").getAsString();
                }

                JsonObject jsonTopic = jo.getAsJsonObject("topic");
                if (jsonTopic != null) {
                    item.topic = new Topic();
                    // The topic name is read only when an id is present, so a topic without an id
                    // leaves both fields null.
                    if (jsonTopic.has("id")) {
                        item.topic.id = jsonTopic.get("id").getAsString();
                        if (jsonTopic.has("name")) {
                            item.topic.name = jsonTopic.get("name").getAsString();
                        }
                    }
                }

                JsonObject jsonPublisher = jo.getAsJsonObject("publisher");
                if (jsonPublisher != null) {
                    item.publisher = new Publisher();
                    if (jsonPublisher.has("id")) {
                        item.publisher.id = jsonPublisher.get("id").getAsString();
                    }
                }
            }

            // The received event is submitted before the text check, so messages that are later
            // dropped are still counted as received.
            UsageEvent notifReceivedEvent = UsageEvent.create(UsageEvent.EventAction.system_notification,
                    UsageEvent.EventCategory.push_message).set(UsageEvent.CommonEventData.method, "received");
            if (actionUrl != null) {
                notifReceivedEvent.set(UsageEvent.CommonEventData.url, actionUrl);
            }
            notifReceivedEvent.set(UsageEvent.CommonEventData.type, usageEventType).submit();

            // The experiment is recorded only when both the test id and the bucket id arrived.
            if (flabTestId != null && flabBucketId != null) {
                BoxerUsageManager.getInstance().addClientExperiment(flabTestId, flabBucketId);
            }

            // Messages without text are dropped and only reported
            if (TextUtils.isEmpty(notificationText)) {
                UsageEvent notifDroppedEvent = UsageEvent.create(UsageEvent.EventAction.system_notification,
                        UsageEvent.EventCategory.push_message);
                if (actionUrl != null) {
                    notifDroppedEvent.set(UsageEvent.CommonEventData.url, actionUrl);
                }
                notifDroppedEvent.set(UsageEvent.CommonEventData.method, "dropped")
                        .set(UsageEvent.CommonEventData.reasons, "no message")
                        .submit();

            } else {
                Bundle usageBundle = new Bundle();
                // Uses elapsedRealtime, not wall time; this bundle only reaches the tap intent on
                // the BoxerUrlHandler path.
                usageBundle.putLong("dateDisplayed", SystemClock.elapsedRealtime());

                // A large image URL takes precedence over the small one; the small URL may be
                // null, which gives a text-only notification.
                if (largeImageUrl != null) {
                    showLargeImageNotification(context, title, notificationText, item,
                            largeImageUrl, usageBundle, dateSent, intent);
                } else {
                    showSmallImageNotification(context, title, notificationText, item, smallImageUrl,
                            usageBundle, dateSent, intent);
                }
                // Set right after posting starts; when an image is requested, the notification
                // itself is posted later from the loader callback.
                BoxerUsageManager.getInstance().setAppEntryPoint("push_notification");
            }
        }

        // Also reached for dropped messages and disabled notifications, so every message that
        // passes the first two checks ends with RESULT_OK.
        setResultCode(Activity.RESULT_OK);
    }

    /**
     * Builds the tap intent and topic color, then posts a big-picture notification once the
     * 768x380 image loads, or a text notification if loading fails. Unlike the small-image path,
     * campaignKey and actionURL are copied from the original intent.
     */
    private static void showLargeImageNotification(final Context context,
                                                   final String title,
                                                   final String text,
                                                   final Item item,
                                                   final String imageLink,
                                                   final Bundle usageBundle,
                                                   final long dateSent,
                                                   final Intent originalIntent) {
        // The PendingIntent to launch our activity if the user selects this notification
        PendingIntent contentIntent;
        Intent intent;
        final int topicColor;

        // All seven fields must be present to open the article. For example, a briefing with a url
        // and publisher id but no topic name falls back to LaunchActivity with the briefing color.
        if (item == null || item.linkURL == null || item.publisher == null ||
                item.publisher.id == null || item.topic == null || item.topic.id == null ||
                item.topic.name == null) {
            intent = new Intent(context, LaunchActivity.class);
            topicColor = TopicManager.getTopicColor(context, "briefing");
        } else {
            intent = new Intent(context, BoxerUrlHandler.class);
            // The Item goes to BoxerUrlHandler as JSON, together with the display-time usage
            // bundle and the link as the intent data.
            intent.putExtra("item", BoxerApplication.gson.toJson(item));
            intent.putExtra("extra_notification_usage", usageBundle);
            intent.setData(Uri.parse(item.linkURL));
            intent.putExtra("campaignKey", originalIntent.getStringExtra("campaignKey"));
            intent.putExtra("actionURL", originalIntent.getStringExtra("actionURL"));

            int color;
            // getTopicColor may throw IllegalArgumentException for an unrecognized topic id; the
            // briefing color is used then.
            try {
                color = TopicManager.getTopicColor(context, item.topic.id);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                color = TopicManager.getTopicColor(context, "briefing");
            }
            topicColor = color;
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Post-increment gives the current counter as request code and then advances it. With
        // notificationId at 4, the PendingIntent uses 4, the notification posted later uses 5, and
        // the counter ends at 6. FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the
        // same request code.
        contentIntent = PendingIntent.getActivity(context, notificationId++, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // The builder is shared with the listener and filled in only when one of its callbacks
        // posts.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        if (imageLink != null) {
            VolleyManager.getInstance().smallImageLoader.get(imageLink,
                    new ImageLoader.ImageListener() {
                        // Volley can call onResponse first with a null bitmap when the image is
                        // not cached, then call the listener again; this flag keeps it to one
                        // notification per message.
                        private boolean completed = false;

                        @Override
                        public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
                            if (imageContainer.getBitmap() != null && !completed) {
                                postPictureNotification(context, builder, contentIntent, title, text, topicColor, imageContainer.getBitmap(), originalIntent, dateSent);
                                completed = true;
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            if (!completed) {
                                // A failed image load still posts the message, as a text
                                // notification without a large icon.
                                postTextNotification(context, builder, contentIntent, title, text, topicColor, null, originalIntent, dateSent);
                                completed = true;
                            }
                        }
                    }, 768, 380);
        } else {
            postTextNotification(context, builder, contentIntent, title, text, topicColor, null, originalIntent, dateSent);
        }
    }

    /**
     * A null image falls back to big-text style. The id is incremented after notify; the
     * PendingIntent was created with an earlier number.
     */
    static void postPictureNotification(Context context, NotificationCompat.Builder builder, PendingIntent pendingIntent,
                                        String title, String text, int topicColor, Bitmap image, Intent originalIntent, long dateSent) {
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.flipboard_status_bar);
        builder.setColor(topicColor);
        // A dateSent of zero or less is replaced by the current time.
        builder.setWhen(dateSent > 0 ? dateSent : System.currentTimeMillis());

        builder.setContentTitle(title);
        builder.setContentText(text);
        if (image != null) {
            // The style constructor attaches itself to the builder, so its return value is not
            // kept; the summary text stands in for the content text when the picture is expanded.
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle(builder);
            bigPictureStyle.bigPicture(image);
            bigPictureStyle.setSummaryText(text);
        } else {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder);
            bigTextStyle.bigText(text);
        }
        builder.setTicker(text);

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        // FLAG_AUTO_CANCEL makes the notification disappear once tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(notificationId, notification);
        notificationId++;
    }

    /**
     * Uses the same tap-target and color selection as the large-image path, except that
     * campaignKey and actionURL are not forwarded. The optional image is loaded at 300x300 and
     * shown as the large icon of a big-text notification.
     */
    public static void showSmallImageNotification(final Context context,
                                                  final String title,
                                                  final String text,
                                                  final Item item,
                                                  final String imageLink,
                                                  final Bundle usageBundle,
                                                  final long dateSent,
                                                  final Intent originalIntent) {
        // The PendingIntent to launch our activity if the user selects this notification
        PendingIntent contentIntent;
        Intent intent;
        final int topicColor;

        // Any missing field gives LaunchActivity and the briefing color, as in the large-image
        // path.
        if (item == null || item.linkURL == null || item.publisher == null ||
                item.publisher.id == null || item.topic == null || item.topic.id == null ||
                item.topic.name == null) {
            intent = new Intent(context, LaunchActivity.class);
            topicColor = TopicManager.getTopicColor(context, "briefing");
        } else {
            intent = new Intent(context, BoxerUrlHandler.class);
            intent.putExtra("item", BoxerApplication.gson.toJson(item));
            intent.putExtra("extra_notification_usage", usageBundle);
            intent.setData(Uri.parse(item.linkURL));

            int color;
            try {
                color = TopicManager.getTopicColor(context, item.topic.id);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                color = TopicManager.getTopicColor(context, "briefing");
            }
            topicColor = color;
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Takes the current counter as request code and advances it, exactly as the large-image
        // path does.
        contentIntent = PendingIntent.getActivity(context, notificationId++, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        if (imageLink != null) {
            VolleyManager.getInstance().smallImageLoader.get(imageLink,
                    new ImageLoader.ImageListener() {
                        // Guards against a second post when the loader calls this listener more
                        // than once.
                        private boolean completed = false;

                        @Override
                        public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
                            if (imageContainer.getBitmap() != null && !completed) {
                                postTextNotification(context, builder, contentIntent, title, text, topicColor, imageContainer.getBitmap(), originalIntent, dateSent);
                                completed = true;
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            if (!completed) {
                                // On a load error the message is still posted, just without a
                                // large icon.
                                postTextNotification(context, builder, contentIntent, title, text, topicColor, null, originalIntent, dateSent);
                                completed = true;
                            }
                        }
                    }, 300, 300);
        } else {
            // With no image URL the notification is posted at once, without a large icon.
            postTextNotification(context, builder, contentIntent, title, text, topicColor, null, originalIntent, dateSent);
        }
    }

    /**
     * Fills the shared builder with the tap intent, color, time and text in big-text style, adding
     * the large icon only when one is given. It then posts the notification under the current
     * notificationId and advances the counter. A dateSent of zero or less becomes the current
     * time, and the notification clears itself when tapped.
     */
    static void postTextNotification(Context context, NotificationCompat.Builder builder, PendingIntent pendingIntent,
                                     String title, String text, int topicColor, Bitmap largeIcon, Intent originalIntent, long dateSent) {
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.flipboard_status_bar);
        builder.setColor(topicColor);
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        builder.setWhen(dateSent > 0 ? dateSent : System.currentTimeMillis());
        builder.setContentTitle(title);
        builder.setContentText(text);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder);
        bigTextStyle.bigText(text);
        builder.setTicker(text);

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(notificationId, notification);
        notificationId++;
    }

    /**
     * Returns true when any signature of the com.google.android.gsf package, hashed by
     * JavaUtil.sha1 over its character string, equals the fixed hex string; the first match ends
     * the loop. A missing package, null package info or null signatures give false.
     */
    public static boolean isGsfSignatureValid(PackageManager pm) {
        try {
            PackageInfo packageInfo = pm.getPackageInfo("com.google.android.gsf", PackageManager.GET_SIGNATURES);
            if (packageInfo != null && packageInfo.signatures != null) {
                for (Signature signature : packageInfo.signatures) {
                    if ("bab732cc517bcaa54ab79390e565aebbcd71c86f".equals(JavaUtil.sha1(signature.toCharsString()))) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return false;
    }
}
