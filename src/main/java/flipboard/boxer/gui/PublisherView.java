/*
 * Lays out publisher tiles in a grid of columnCount columns, draws each tile's image (or a
 * gradient placeholder) with its title, and reports taps on a tile to a listener. setPublishers
 * computes every tile's rectangle from the current width, item height and gaps, stores them in
 * items, then starts image loading. Loaded bitmaps are scaled off the main thread and put into a
 * static cache keyed by feed that every instance shares, after which that tile's rectangle is
 * invalidated. Item size and gap setters only store fields read by setPublishers and updateRows,
 * so they take effect on the next setPublishers call.
 */
package flipboard.boxer.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import flipboard.boxer.app.R;
import flipboard.boxer.model.Publisher;
import flipboard.boxer.model.PublisherResponse;
import flipboard.boxer.network.VolleyManager;
import flipboard.boxer.settings.PublisherManager;
import flipboard.boxer.util.FlipboardUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class PublisherView extends View {

    /**
     * Static, so shared by all instances; row count, row and column indexes and row sizes are all
     * derived from it.
     */
    private static int columnCount = 3;

    private int horizontalItemDistance;

    private int verticalItemDistance;

    private int itemHeight;

    private TextPaint titlePaint;

    private int titlePaddingTop;

    private int titlePaddingLeft;

    private Paint paint;

    /**
     * Per-tile geometry in publisher order; rebuilt by setPublishers and read by onDraw, the hit
     * test and image loading.
     */
    private ArrayList<PublisherInfo> items = new ArrayList<PublisherInfo>(6);

    private OnPublisherItemClickListener itemClickListener;

    private int rowCount;

    private int itemCount;

    /**
     * Height reported by onMeasure, computed in updateRows.
     */
    private int measuredHeight;

    /**
     * Position of the last ACTION_DOWN; touchPressed stays true until the finger moves beyond
     * touch slop, lifts or the gesture is cancelled.
     */
    private float touchDownX;
    private float touchDownY;
    private boolean touchPressed;

    /**
     * Static, so a bitmap loaded by one view is found by feed in any PublisherView; entries are
     * only dropped by clearBitmapCache.
     */
    private static HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();

    public PublisherView(Context context) {
        super(context);
        init();
    }

    public void setHorizontalItemDistance(int distance) {
        horizontalItemDistance = distance;
    }

    public void setVerticalItemDistance(int distance) {
        verticalItemDistance = distance;
    }

    public void setItemHeight(int height) {
        itemHeight = height;
    }

    private void init() {
        paint = new Paint();

        titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        titlePaint.setTextSize(getContext().getResources().getDimensionPixelSize(R.dimen.publisher_item_title_size));
        titlePaint.setColor(getContext().getResources().getColor(R.color.white));

        titlePaddingTop = getContext().getResources().getDimensionPixelSize(R.dimen.publisher_item_title_padding_top);
        titlePaddingLeft = getContext().getResources().getDimensionPixelSize(R.dimen.publisher_item_title_padding_left);
    }

    public void setOnPublisherItemClickListener(OnPublisherItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * Width comes from the parent, but the height spec is ignored and measuredHeight is used, so
     * the view asks for exactly the height of its rows.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, measuredHeight);
    }

    /**
     * Rounds the row count up: 5 items in 3 columns give 2 rows, and the height is top and bottom
     * padding + 2 * itemHeight + 1 * verticalItemDistance. Zero items give height 0 rather than
     * padding alone.
     */
    private void updateRows(int count) {
        itemCount = count;
        rowCount = (int) Math.ceil((float) count / columnCount);

        if (rowCount == 0) {
            measuredHeight = 0;
        } else {
            // Padding plus all rows and the gaps between them.
            measuredHeight = getPaddingTop() + getPaddingBottom()
                    + itemHeight * rowCount
                    + (rowCount - 1) * verticalItemDistance;
        }
    }

    /**
     * Only recomputes rows and height; it neither rebuilds items nor requests layout.
     */
    public void setItemCount(int count) {
        updateRows(count);
    }

    public boolean isFirstRow(int index) {
        return index < columnCount;
    }

    /**
     * True for indexes in the last block of columnCount slots: with 2 rows, last is 5 and indexes
     * 3 to 5 qualify, whether or not that row is full.
     */
    public boolean isLastRow(int index) {
        int last = rowCount * columnCount - 1;
        return index > (last - columnCount) && index <= last;
    }

    /**
     * With a single row the first row is also the last and holds all items, so 2 items split the
     * width between them; otherwise it is full.
     */
    private int getFirstRowItemCount() {
        return rowCount > 1 ? columnCount : itemCount;
    }

    /**
     * Remainder of items over columns, where 0 means a full row: 7 items give 1, 6 give 3.
     */
    private int getLastRowItemCount() {
        int itemCount = this.itemCount % columnCount;
        return itemCount == 0 ? columnCount : itemCount;
    }

    /**
     * Zero-based row from a ceiling: index 4 gives ceil(5 / 3) - 1 = 1, index 2 gives ceil(3 / 3)
     * - 1 = 0.
     */
    private int getRowIndex(int index) {
        return ((int) Math.ceil((float) (index + 1) / columnCount)) - 1;
    }

    private int getColumnIndex(int index) {
        return index % columnCount;
    }

    /**
     * The first-row check comes first so a single-row grid uses the item count rather than the
     * last-row remainder; middle rows are always full.
     */
    private int getRowItemCount(int index) {
        return isFirstRow(index)
                ? getFirstRowItemCount()
                : isLastRow(index) ? getLastRowItemCount() : columnCount;
    }

    /**
     * Stores the bitmap for every view showing this feed and redraws only the tile's area.
     */
    final void cacheBitmap(final String feed, Bitmap bitmap, Rect dirty) {
        bitmapCache.put(feed, bitmap);
        invalidate(dirty);
    }

    /**
     * Null input is ignored and leaves the current tiles unchanged.
     */
    public void setPublishers(Set<Publisher> publishers) {
        if (publishers != null) {
            int count = publishers.size();
            int uiRows = (int) Math.ceil((float) count / columnCount);
            boolean requestLayout = false;
            // Compared before updateRows overwrites rowCount, to know whether the measured height
            // changes.
            if (rowCount != uiRows) {
                requestLayout = true;
            }
            updateRows(count);

            // Content width at call time; every tile width and X position below is derived from
            // it.
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            int index = 0;

            items.clear();
            for (Publisher publisher : publishers) {
                int rowIndex = getRowIndex(index);
                int columnIndex = getColumnIndex(index);
                int itemCount = getRowItemCount(index);
                // Tiles in a row split the width minus the gaps between them: width 900, gap 30
                // and 3 tiles give (900 - 60) / 3 = 280 each, while a last row of 2 gives (900 -
                // 30) / 2 = 435, so short rows stretch to fill the width.
                int itemWidth = (width - (itemCount - 1) * horizontalItemDistance) / itemCount;
                PublisherInfo info = new PublisherInfo();
                info.width = itemWidth;
                info.height = itemHeight;
                // The column offset uses this row's tile width, e.g. column 1 of a full row sits
                // at paddingLeft + 1 * (280 + 30) = paddingLeft + 310.
                info.imageX = getPaddingLeft() + columnIndex * (itemWidth + horizontalItemDistance);
                info.imageY = getPaddingTop() + rowIndex * (itemHeight + verticalItemDistance);

                // Set title position.
                info.titleX = info.imageX + titlePaddingLeft;
                info.titleY = info.imageY + titlePaddingTop;

                info.feed = publisher.feed;
                info.title = publisher.name;

                items.add(info);

                ++index;

                Log.d("PublisherView",
                        "setPublishers itemWidth=" + itemWidth
                                + ";rowIndex=" + rowIndex
                                + ";columnIndex=" + columnIndex
                                + ";imagex=" + info.imageX
                                + ";width=" + getWidth());
            }

            if (requestLayout) {
                // Row count changed. Let layout fix the measured size.
                requestLayout();
            } else {
                // Same row count, just redraw the items.
                invalidate();
            }

            // Images are requested after items is filled because loadImages looks up each feed's
            // tile size there.
            loadImages(publishers);
        }
    }

    /**
     * Returns a shallow copy, so callers can't change the view's list, though the PublisherInfo
     * objects themselves are shared.
     */
    public ArrayList getItems() {
        return new ArrayList<PublisherInfo>(items);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Tiles whose image has not arrived get a placeholder; the title is drawn on top either
        // way.
        for (PublisherInfo item : items) {
            Bitmap bitmap = bitmapCache.get(item.feed);
            if (bitmap != null) {
                // Create centerCrop like ImageView.
                Rect src = FlipboardUtil.getCenterCropRect(bitmap, item.width, item.height);
                RectF dst = new RectF(
                        item.imageX, item.imageY,
                        item.imageX + item.width,
                        item.imageY + item.height);

                // Draw bitmap.
                canvas.drawBitmap(bitmap, src, dst, paint);

                // Cover it.
                int alpha = paint.getAlpha();
                // Overlays the tile with the same paint at alpha 80 of 255, then restores the old
                // alpha so later bitmaps in this pass draw at full opacity.
                paint.setAlpha(80);
                canvas.drawRect(dst, paint);
                paint.setAlpha(alpha);
            } else {
                // Generate and draw a placeholder bitmap.
                Bitmap image = placeholderBitmap(item);
                canvas.drawBitmap(image, item.imageX, item.imageY, paint);
            }

            // Draw title text.
            canvas.save();
            // Wraps the title to the tile width minus its left padding; the canvas is translated
            // to the title origin and restored so later tiles are not shifted.
            StaticLayout title = new StaticLayout(
                    item.title, titlePaint,
                    item.width - titlePaddingLeft,
                    Layout.Alignment.ALIGN_NORMAL,
                    1.0f, 0.0f, false);
            canvas.translate(item.titleX, item.titleY);
            title.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Gradients chosen per feed for tiles without an image.
     */
    private static final int[] tileGradients = new int[]{
            R.drawable.tile_gradient_blue,
            R.drawable.tile_gradient_green,
            R.drawable.tile_gradient_purple,
            R.drawable.tile_gradient_teal};

    private Bitmap placeholderBitmap(PublisherInfo publisher) {
        // hashCode modulo 4 can be negative, e.g. -7 % 4 = -3, so abs keeps the index in 0 to 3
        // and a feed always maps to the same gradient. The bitmap is built anew on each draw and
        // is not put in bitmapCache.
        int index = Math.abs(publisher.feed.hashCode() % tileGradients.length);
        int tile = tileGradients[index];
        return FlipboardUtil.drawableToBitmap(getContext(), tile, publisher.width, publisher.height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            // DOWN returns true so the rest of the gesture's events reach this view.
            case MotionEvent.ACTION_DOWN:
                touchPressed = true;
                touchDownX = event.getX();
                touchDownY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (touchPressed) {
                    // Check if the touch is moved enough to cancel if the DOWN has handle event.
                    ViewConfiguration configuration = ViewConfiguration.get(getContext());
                    int slop = configuration.getScaledTouchSlop();
                    // Moving past touch slop on either axis turns the gesture into a non-tap and
                    // stops handling it here.
                    if (Math.abs(touchDownX - event.getX()) > slop
                            || Math.abs(touchDownY - event.getY()) > slop) {
                        touchPressed = false;
                        return false;
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (touchPressed) {
                    touchPressed = false;
                    // The tap is reported at the DOWN position, and only when no move beyond slop
                    // cleared the press.
                    dispatchItemClick(touchDownX, touchDownY);
                    return false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (touchPressed) {
                    touchPressed = false;
                    return false;
                }
                break;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Edges use strict comparisons, so touches exactly on a tile border or in the gaps hit
     * nothing; every item is tested and each hit is reported.
     */
    private void dispatchItemClick(float x, float y) {
        for (PublisherInfo item : items) {
            boolean hitTestX = (item.imageX < x) && (x < (item.imageX + item.width));
            boolean hitTestY = (item.imageY < y) && (y < (item.imageY + item.height));
            if (hitTestX && hitTestY) {
                Log.d("PublisherView", "onItemClick item=" + item.title);
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(item);
                }
            }
        }
    }

    /**
     * Per feed: without a cached response an update is requested and the feed is skipped;
     * otherwise the best image URL for the tile's size is fetched through Volley.
     */
    private void loadImages(Set<Publisher> publishers) {
        for (final Publisher publisher : publishers) {
            PublisherResponse response = PublisherManager.getInstance().getCachedResponse(publisher.feed);
            if (response == null) {
                // Not cached yet, request an update.
                PublisherManager.getInstance().requestUpdate(publisher.feed);
                continue;
            }

            final PublisherInfo info = findItemInfo(publisher.feed);
            String url = PublisherManager.getInstance().findBestImage(response, info.width, info.height);

            if (TextUtils.isEmpty(url)) {
                // No image to download.
                continue;
            }

            VolleyManager.getInstance().smallImageLoader.get(url, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // Volley can call this first with a null bitmap on an immediate cache miss and
                    // again once loaded; null passes through the chain and is not cached. Scaling
                    // runs on the computation scheduler and caching on the main thread, because
                    // cacheBitmap invalidates the view.
                    Observable.just(response.getBitmap())
                            .map(new Func1<Bitmap, Bitmap>() {
                                @Override
                                public Bitmap call(Bitmap bitmap) {
                                    return scaleToItem(bitmap);
                                }

                                public Bitmap scaleToItem(Bitmap bitmap) {
                                    return bitmap == null
                                            ? null
                                            : FlipboardUtil.scaleBitmap(bitmap, info.width, info.height);
                                }
                            }).subscribeOn(Schedulers.computation())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<Bitmap>() {
                                @Override
                                public void call(Bitmap bitmap) {
                                    addToCache(bitmap);
                                }

                                public void addToCache(Bitmap bitmap) {
                                    if (bitmap != null) {
                                        // The dirty rectangle is the tile captured when the
                                        // request was made.
                                        Rect dirty = new Rect(
                                                info.imageX,
                                                info.imageY,
                                                info.imageX + info.width,
                                                info.imageY + info.height);
                                        cacheBitmap(publisher.feed, bitmap, dirty);
                                    }
                                }
                            });
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Failed downloads are only logged; the tile keeps its placeholder.
                    error.printStackTrace();
                }
            });
        }
    }

    /**
     * Linear search by feed; returns null when no tile has that feed.
     */
    private PublisherInfo findItemInfo(String feed) {
        for (PublisherInfo item : items) {
            if (item.feed.equals(feed)) return item;
        }
        return null;
    }

    /**
     * Clears the cache for every instance, since it is static; tiles fall back to placeholders on
     * their next draw.
     */
    public void clearBitmapCache() {
        bitmapCache.clear();
    }

    public interface OnPublisherItemClickListener {
        public void onItemClick(PublisherInfo item);
    }

    /**
     * Geometry fields are package-private and filled by setPublishers; feed and title are public
     * for listeners.
     */
    public static class PublisherInfo {
        public String feed;
        public String title;
        int width;
        int height;
        int imageX;
        int imageY;
        int titleX;
        int titleY;
    }

}
