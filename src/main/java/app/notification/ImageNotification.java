/*
 * Builds a notification that expands to show the image from imageUrl as a big picture when it
 * loads, and stays plain text when it does not. The image request is mapped straight into a
 * Notification. One shared conversion function serves both the success path and the error
 * fallback, so title, text, time and tap intent are set the same way on both paths.
 */
package app.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import io.reactivex.rxjava3.functions.Function;

import io.reactivex.rxjava3.core.Observable;

import flipboard.core.R;
import flipboard.util.ImageManager;

import java.util.concurrent.TimeUnit;

/**
 * An extension of standard Notification to support a large image.
 */
public class ImageNotification extends BaseNotification {
    private final String url;
    String title;
    final String text;
    final long timestamp;
    private final Bundle usage;
    private final String imageUrl;

    public ImageNotification(int id, String title, String text, String url, String imageUrl, long timestamp, Bundle usage) {
        super(id);
        this.title = title;
        this.text = text;
        this.url = url;
        this.imageUrl = imageUrl;
        this.timestamp = timestamp;
        this.usage = usage;
    }

    @Override
    protected Observable<Notification> build(final Context context, final String channelId) {
        final PendingIntent pendingIntent = createPendingIntent(context, url, usage);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

        // Mutates the single builder created above; the error path calls it again with null, which
        // sets the same fields before building.
        final Function<Bitmap, Notification> toNotification = new Function<Bitmap, Notification>() {
                    @Override
                    public Notification apply(Bitmap value) {
                        builder.setContentIntent(pendingIntent);
                        builder.setSmallIcon(R.drawable.flipboard_status_bar);
                        builder.setColor(ContextCompat.getColor(context, R.color.brand_red));
                        // timestamp is taken as seconds, so 42 becomes 42000 ms; zero or a
                        // negative value uses the current time.
                        long fLquadTimestamp = timestamp > 0 ? timestamp * 1000 : System.currentTimeMillis();
                        builder.setWhen(fLquadTimestamp);
                        builder.setContentTitle(title);
                        builder.setContentText(text);
                        // A null bitmap skips the style, so both views show only title and text.
                        if (value != null) {
                            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle(builder);
                            style.bigPicture(value);
                            style.setSummaryText(text);
                        }
                        builder.setTicker(text);
                        Notification notification = builder.build();
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;
                        return notification;
                    }
                };
        // Requested at 768 by 380 pixels; a load failure, or a load slower than 30 seconds,
        // reaches onErrorReturn.
        return ImageManager.createRequestBuilder(context).withUrl(imageUrl)
                .getBitmap(768, 380)
                .timeout(30, TimeUnit.SECONDS)
                .map(toNotification)
                // If error, build the notification without a bitmap.
                .onErrorReturn(new Function<Throwable, Notification>() {
                    @Override
                    public Notification apply(Throwable e) throws Throwable {
                        // Because onErrorReturn follows map, it also catches an exception from
                        // toNotification on the image path; if this retry without a bitmap throws
                        // too, that error reaches the subscriber.
                        return toNotification.apply(null);
                    }
                });
    }

}
