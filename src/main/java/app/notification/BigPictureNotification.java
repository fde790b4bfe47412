/*
 * Builds a text notification whose large icon comes from imageUrl, falling back to no icon when
 * the URL is null or the load fails. build creates the tap PendingIntent and the compat builder
 * first, resolves the image into a ValueHolder, and only then fills the builder, so the
 * notification is emitted after the image step finishes. The expanded view shows the full text.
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

import app.rx.ValueHolder;

import flipboard.core.R;
import flipboard.util.ImageManager;

import java.util.concurrent.TimeUnit;

/**
 * An extension of standard Notification to support a large image.
 */
public class BigPictureNotification extends BaseNotification {
    private final String url;
    String title;
    final String text;
    final long timestamp;
    private final Bundle usage;
    private final String imageUrl;

    public BigPictureNotification(int id, String title, String text, String url, String imageUrl, long timestamp, Bundle usage) {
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

        // Both branches produce a holder whose value may be null, so the builder step below still
        // runs when no image is available.
        Observable<ValueHolder<Bitmap>> imageObservable;
        if (imageUrl != null) {
            // Requested at 300 by 300 pixels; any load failure, or a load slower than 30 seconds,
            // falls into onErrorReturn below.
            imageObservable = ImageManager.createRequestBuilder(context).withUrl(imageUrl)
                    .getBitmap(300, 300)
                    .timeout(30, TimeUnit.SECONDS)
                    .map(new Function<Bitmap, ValueHolder<Bitmap>>() {
                        @Override
                        public ValueHolder<Bitmap> apply(Bitmap bitmap) {
                            return new ValueHolder<>(bitmap);
                        }
                    })
                    // If error, map to an empty holder
                    .onErrorReturn(new Function<Throwable, ValueHolder<Bitmap>>() {
                        @Override
                        public ValueHolder<Bitmap> apply(Throwable throwable) {
                            return new ValueHolder<Bitmap>(null);
                        }
                    });
        } else {
            imageObservable = Observable.just(new ValueHolder<Bitmap>(null));
        }

        return imageObservable.map(new Function<ValueHolder<Bitmap>, Notification>() {


            @Override
            public Notification apply(ValueHolder<Bitmap> holder) {
                builder.setContentIntent(pendingIntent);
                builder.setSmallIcon(R.drawable.flipboard_status_bar);
                builder.setColor(ContextCompat.getColor(context, R.color.brand_red));
                builder.setLargeIcon(holder.getValue());
                // timestamp is taken as seconds and scaled to milliseconds, so 1500 becomes
                // 1500000; zero or a negative value falls back to the current time.
                long fLquadTimestamp = timestamp > 0 ? timestamp * 1000 : System.currentTimeMillis();
                builder.setWhen(fLquadTimestamp);
                builder.setContentTitle(title);
                builder.setContentText(text);
                // Passing builder to the style constructor attaches the style to it, so no
                // separate setStyle call is needed.
                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(builder);
                style.bigText(text);
                builder.setTicker(text);
                Notification notification = builder.build();
                // Auto-cancel removes the notification once the user taps it.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                return notification;
            }
        });
    }


}
