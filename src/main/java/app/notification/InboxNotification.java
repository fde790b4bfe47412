/*
 * Builds an inbox-style notification with one line per row and an optional circular large icon
 * loaded from imageUrl. build checks the rows, then creates the tap PendingIntent and the builder.
 * It routes the nullable URL through flatMap into a ValueHolder of a bitmap, which a final map
 * turns into the Notification. An empty rows array is reported and yields no notification, so show
 * posts nothing then; the last row doubles as the ticker and the app title is the collapsed text.
 */
package app.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import io.reactivex.rxjava3.functions.Function;

import io.reactivex.rxjava3.core.Observable;

import java.util.concurrent.TimeUnit;

import ads.CrashReporter;

import app.rx.ValueHolder;

import flipboard.core.R;
import flipboard.util.ImageManager;

/**
 * An extension of Notification to support display of an email-like inbox view.
 */
public class InboxNotification extends BaseNotification {
	final String title;
	final String[] rows;
	private final String url;
	private final String imageUrl;
	private final Bundle usage;

	/**
	 * This constructor does not check rows; build guards against an empty array.
	 */
	public InboxNotification(int id, String url, String title, String[] rows, Bundle usage) {
		super(id);
		this.title = title;
		this.rows = rows;
		this.url = url;
        // With no image URL, build goes straight to a null bitmap and never loads an image.
        this.imageUrl = null;
		this.usage = usage;
	}

	public InboxNotification(int id, String url, String imageUrl, String title, String[] rows, Bundle usage) {
		super(id);
		// Rejects empty rows up front, so instances made this way never reach build's empty-rows
		// branch.
		if (rows.length < 1) {
			throw new IllegalArgumentException("rows must contain at least one row");
		}
		this.title = title;
		this.rows = rows;
		this.url = url;
		this.imageUrl = imageUrl;
		this.usage = usage;
	}

	@Override
	protected Observable<Notification> build(final Context context, String channelId) {

		// Reported instead of thrown so an instance from the unchecked constructor does not crash
		// the caller; completing empty means prepare and show emit nothing.
		if (rows.length < 1) {
			IllegalArgumentException e = new IllegalArgumentException("rows must contain at least one row");
			e.fillInStackTrace();
			CrashReporter.reportNonFatal(e, null);
			return Observable.empty();
		}

		final PendingIntent pendingIntent = createPendingIntent(context, url, usage);

		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

		// The nullable URL is wrapped so it can start the chain as an item; flatMap then chooses a
		// network load or an immediate empty holder.
		return Observable.just(new ValueHolder<>(imageUrl))
				.flatMap(new Function<ValueHolder<String>, Observable<ValueHolder<Bitmap>>>() {
                    @Override
                    public Observable<ValueHolder<Bitmap>> apply(ValueHolder<String> holder) {
                        String imageUrl = holder.getValue();
                        if (imageUrl != null) {
                            // Sized to the platform's large-icon dimensions, the slot the bitmap
                            // later fills through setLargeIcon.
                            int width = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                            int height = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
                            return ImageManager.createRequestBuilder(context).withUrl(imageUrl)
                                                    .getBitmap(width, height)
                                    .timeout(30, TimeUnit.SECONDS)
                                    .map(new Function<Bitmap, ValueHolder<Bitmap>>() {
                                        @Override
                                        public ValueHolder<Bitmap> apply(Bitmap bitmap) {
                                            if (bitmap != null) {
                                                // Redraws the image through a clamped shader into a
                                                // same-size copy, clipped to a rounded rectangle
                                                // whose corner radii are half the width and height,
                                                // which gives an ellipse. A square 96 by 96 image
                                                // gets radius 48 and becomes a circle; integer
                                                // division turns 97 into 48. Pixels outside the
                                                // shape stay unpainted.
                                                Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                                                        bitmap.getHeight(), bitmap.getConfig());
                                                Canvas canvas = new Canvas(output);

                                                final Paint paint = new Paint();
                                                Shader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP,
                                                        Shader.TileMode.CLAMP);
                                                paint.setAntiAlias(true);
                                                paint.setShader(shader);
                                                RectF rect = new RectF(canvas.getClipBounds());
                                                canvas.drawRoundRect(rect, output.getWidth() / 2,
                                                        output.getHeight() / 2, paint);
                                                bitmap = output;
                                            }
                                            return new ValueHolder<>(bitmap);
                                        }
                                    })
                                    // If error, map to null.
                                    .onErrorReturn(new Function<Throwable, ValueHolder<Bitmap>>() {
                                        @Override
                                        public ValueHolder<Bitmap> apply(Throwable e) {
                                            return new ValueHolder<Bitmap>(null);
                                        }
                                    });
                        }
                        // Reached only when imageUrl is null, since the non-null branch returns
                        // above.
                        return Observable.just(new ValueHolder<Bitmap>(null));
                    }
                })
				.map(new Function<ValueHolder<Bitmap>, Notification>() {
                    @Override
                    public Notification apply(ValueHolder<Bitmap> holder) {

                        // The ticker reads rows[rows.length - 1], which the empty check at the
                        // start of build keeps in range.
                        NotificationCompat.Builder styled = builder
                                .setContentTitle(title).setContentIntent(pendingIntent)
                                .setContentText(context.getString(R.string.flipboard_app_title))
                                .setTicker(rows[rows.length - 1]);
                        styled.setSmallIcon(R.drawable.flipboard_status_bar)
                                .setColor(ContextCompat.getColor(context, R.color.brand_red))
                                .setLargeIcon(holder.getValue());

                        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
                        // Each row becomes one inbox line, in array order.
                        for (String row : rows) {
                            style.addLine(row);
                        }
                        builder.setStyle(style);
                        Notification n = builder.build();
                        // Auto-cancel removes the notification once it is tapped.
                        n.flags |= Notification.FLAG_AUTO_CANCEL;
                        return n;
                    }
                });
	}
}
