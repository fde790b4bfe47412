/*
 * Draws publisher tiles in rows of three on one canvas and reports taps on tiles to a listener.
 * Callers set item height and spacing first. setPublishers then builds one PublisherInfo per
 * publisher, sets the measured height, and starts image loads. onDraw paints each tile's cached
 * bitmap, or a gradient placeholder, with its title. Images come from PublisherManager's cached
 * response through the Volley small image loader, are scaled on a computation thread, then stored
 * on the main thread in a static cache keyed by feed, which every instance shares.
 */
package flipboard.boxer.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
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
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class PublisherGroupView extends View {
    private int itemHeight;
    private int horizontalItemDistance;
    private int verticalItemDistance;
    /**
     * Tiles in layout order, rebuilt on each setPublishers call.
     */
    private ArrayList<PublisherInfo> items = new ArrayList<>(6);
    private Paint paint;
    private TextPaint textPaint;
    /**
     * Used by onMeasure as the view's height.
     */
    private int contentHeight;
    private int itemCount;
    private int rowCount;
    /**
     * True from ACTION_DOWN until the finger moves past the touch slop, the gesture is cancelled,
     * or it lifts.
     */
    private boolean touchTracking;
    private float touchDownX;
    private float touchDownY;
    private OnPublisherItemClickListener itemClickListener;
    private int titlePaddingLeft;
    private int titlePaddingTop;

    /**
     * Placeholder backgrounds, chosen per tile by the feed's hash.
     */
    private static final int[] gradientDrawables = new int[] {
        R.drawable.tile_gradient_blue,
        R.drawable.tile_gradient_green,
        R.drawable.tile_gradient_purple,
        R.drawable.tile_gradient_teal,
    };

    public PublisherGroupView(Context context) {
        super(context);
        initPaints();
    }

    public void setHorizontalItemDistance(int distance) {
        horizontalItemDistance = distance;
    }

    public void setVerticalItemDistance(int distance) {
        verticalItemDistance = distance;
    }

    /**
     * Layout reads these values only during setPublishers or setItemCount, so they must be set
     * before those calls to take effect.
     */
    public void setItemHeight(int minHeight) {
        itemHeight = minHeight;
    }

    private void initPaints() {
        paint = new Paint();
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setTextSize(getContext().getResources().getDimensionPixelSize(R.dimen.publisher_item_title_size));
        textPaint.setColor(ContextCompat.getColor(getContext(), flipboard.eap.R.color.white));
        titlePaddingTop = getContext().getResources().getDimensionPixelSize(R.dimen.publisher_item_title_padding_top);
        titlePaddingLeft = getContext().getResources().getDimensionPixelSize(R.dimen.publisher_item_title_padding_left);
    }

    public void setOnPublisherItemClickListener(OnPublisherItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height ignores the parent's spec and always uses the computed content height.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), contentHeight);
    }

    private void updateContentHeight(int itemCount) {
        this.itemCount = itemCount;
        int row = 3;
        // For example, 7 items give ceil(7/3) = 3 rows, so the height is the two paddings + 3 *
        // itemHeight + 2 * verticalItemDistance. 0 items give a height of 0, without padding.
        rowCount = (int) Math.ceil(itemCount / (float) row);
        contentHeight = rowCount == 0 ? 0 : getPaddingTop() + getPaddingBottom() + itemHeight * rowCount + (rowCount - 1) * verticalItemDistance;
    }

    public void setItemCount(int count) {
        updateContentHeight(count);
    }

    public boolean isFirstRow(int itemIndex) {
        return  itemIndex < 3;
    }

    public boolean isLastRow(int itemIndex) {
        // With 7 items, rowCount is 3 and maxIndex is 8, so indices 6 to 8 form the last row.
        int maxIndex = rowCount * 3 - 1;
        return itemIndex > maxIndex - 3 && itemIndex <= maxIndex;
    }

    private int getFirstRowItemCount() {
        // With a single row, that row holds every item, so 2 items each take half the width.
        return rowCount > 1 ? 3 : itemCount;
    }

    private int getLastRowItemCount() {
        // For example, 7 items leave 1 in the last row, while 6 items give a full row of 3.
        int count = itemCount % 3;
        return count == 0 ? 3 : count;
    }

    private int getRowIndex(int itemIndex) {
        // For example, index 4 gives ceil(5/3) = 2, so row 1.
        float row = (float) Math.ceil((itemIndex + 1) / (float) 3);
        return (int) row - 1;
    }

    private int getColumnIndex(int itemIndex) {
        return itemIndex % 3;
    }

    private int getRowItemCount(int itemIndex) {
        // The first row is checked before the last, so a single row uses the first-row count. A
        // partial last row stretches its tiles: with 7 items, the seventh tile spans the full
        // content width.
        return isFirstRow(itemIndex) ? getFirstRowItemCount() : isLastRow(itemIndex) ? getLastRowItemCount() : 3;
    }

    /**
     * Redraws only that tile's area.
     */
    private void cacheBitmap(final String feed, Bitmap bitmap, Rect rect) {
        bitmapCache.put(feed, bitmap);
        invalidate(rect);
    }

    public void setPublishers(Set<Publisher> publishers) {
        if (publishers == null)
            return;
        int size = publishers.size();
        int row = 3;
        int rows = (int) Math.ceil(size / (float) row);
        // Compared before updateContentHeight overwrites rowCount. Only a change in row count
        // changes the height, so only then is a new layout requested.
        boolean rowsChanged = rowCount != rows;
        updateContentHeight(size);
        // Uses the current width, so tile sizes are fixed at this call and are not recomputed if
        // the view is resized later.
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        items.clear();
        int itemIndex = 0;
        for (Publisher publisher : publishers) {
            int rowIndex = getRowIndex(itemIndex);
            int columnIndex = getColumnIndex(itemIndex);
            int rowItemCount = getRowItemCount(itemIndex);
            // For example, a content width of 300 with spacing 10 and 3 tiles gives (300 - 20) / 3
            // = 93, with any remainder truncated.
            int itemWidth = (contentWidth - (rowItemCount - 1) * horizontalItemDistance) / rowItemCount;
            PublisherInfo item = new PublisherInfo();
            item.width = itemWidth;
            item.height = itemHeight;
            item.left = getPaddingLeft() + columnIndex * (itemWidth + horizontalItemDistance);
            item.top = getPaddingTop() + rowIndex * (itemHeight + verticalItemDistance);
            // right and bottom hold the title's drawing origin, offset from the top-left corner by
            // the title padding, not the tile's edges.
            item.right = item.left + titlePaddingLeft;
            item.bottom = item.top + titlePaddingTop;
            item.feed = publisher.feed;
            item.name = publisher.name;
            items.add(item);
            itemIndex++;

            Log.d("PublisherGroupView", "setPublishers itemWidth=" + itemWidth + ";rowIndex=" + rowIndex + ";columnIndex=" + columnIndex + ";imagex=" + item.left + ";width=" + getWidth());
        }

        if (rowsChanged) {
            requestLayout();
        } else {
            invalidate();
        }

        // Runs after items is filled, because each load looks up its tile's size through findItem.
        loadImages(publishers);
    }

    /**
     * The list is copied, but the PublisherInfo objects in it are the same ones the view draws.
     */
    public ArrayList getItems() {
        return new ArrayList(items);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (PublisherInfo item : items) {
            Bitmap image = bitmapCache.get(item.feed);
            if (image != null) {
                // Crops the image's centre to the tile's shape, then dims it with a translucent
                // rectangle (alpha 80 of 255) in the paint's colour before restoring the paint's
                // alpha.
                Rect src = FlipboardUtil.getCenterCropRect(image, item.width, item.height);
                RectF target = new RectF(item.left, item.top, item.left + item.width, item.top + item.height);
                canvas.drawBitmap(image, src, target, paint);
                int alpha = paint.getAlpha();
                paint.setAlpha(80);
                canvas.drawRect(target, paint);
                paint.setAlpha(alpha);
            } else {
                // The placeholder bitmap is rebuilt on every draw.
                Bitmap placeholder = createPlaceholder(item);
                canvas.drawBitmap(placeholder, item.left, item.top, paint);
            }
            canvas.save();
            // The title wraps to the tile width minus its left padding and is drawn at the origin
            // stored in right and bottom.
            StaticLayout titleLayout = new StaticLayout(item.name, textPaint, item.width - titlePaddingLeft, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            canvas.translate(item.right, item.bottom);
            titleLayout.draw(canvas);
            canvas.restore();
        }
    }

    private Bitmap createPlaceholder(PublisherInfo item) {
        // The remainder of a negative hashCode is negative, so abs maps it into range: -5 % 4 = -1
        // gives index 1.
        int index = Math.abs(item.feed.hashCode() % gradientDrawables.length);
        return FlipboardUtil.drawableToBitmap(getContext(), gradientDrawables[index], item.width, item.height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true claims the gesture so that the later move and up events reach
                // this view.
                touchTracking = true;
                touchDownX = event.getX();
                touchDownY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (touchTracking) {
                    touchTracking = false;
                    // The hit test uses the down position, which stays within the slop of the lift
                    // position.
                    handleItemClick(touchDownX, touchDownY);
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!touchTracking)
                    break;
                // Moving beyond the slop on either axis ends tracking, so the gesture no longer
                // counts as a tap.
                int eventSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(touchDownX - event.getX()) > eventSlop || Math.abs(touchDownY - event.getY()) > eventSlop) {
                    touchTracking = false;
                    return false;
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (touchTracking) {
                    touchTracking = false;
                    return false;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    private void handleItemClick(float x, float y) {
        for (PublisherInfo item : items) {
            // The bounds are strict, so a touch on a tile's edge or in the spacing between tiles
            // selects nothing.
            boolean isInX = item.left < x && x < item.left + item.width;
            boolean isInY = item.top < y && y < item.top + item.height;
            if (isInX && isInY) {
                Log.d("PublisherGroupView", "onItemClick item=" + item.name);
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(item);
                }
            }
        }
    }

    private void loadImages(final Set<Publisher> publishers) {
        for (final Publisher publisher : publishers) {
            PublisherResponse publisherResponse = PublisherManager.getInstance().getCachedResponse(publisher.feed);
            // With no cached response, only an update is requested, and the tile keeps its
            // placeholder.
            if (publisherResponse == null) {
                PublisherManager.getInstance().requestUpdate(publisher.feed);
            } else {
                PublisherInfo item = findItem(publisher.feed);
                // Asks for the image that best fits this tile's pixel size.
                String imageUrl = PublisherManager.getInstance().findBestImage(publisherResponse, item.width, item.height);
                if (TextUtils.isEmpty(imageUrl)) {
                    continue;
                } else {
                    final PublisherInfo imageInfo = item;
                    // Volley can call back first with a null bitmap while the request is still
                    // pending, which the null check below filters out.
                    VolleyManager.getInstance().smallImageLoader.get(imageUrl, new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
                            // Scale the bitmap off the main thread, then cache it and redraw its tile
                            Observable.just(imageContainer.getBitmap()).map(new Func1<Bitmap, Bitmap>() {
                                @Override
                                public Bitmap call(Bitmap bitmap) {
                                    if (bitmap == null)
                                        return null;
                                    else
                                        return FlipboardUtil.scaleBitmap(bitmap, imageInfo.width, imageInfo.height);
                                }
                            }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new rx.functions.Action1<Bitmap>() {
                                @Override
                                public void call(Bitmap bitmap) {
                                    if (bitmap != null) {
                                        Rect dirty = new Rect(imageInfo.left, imageInfo.top, imageInfo.left + imageInfo.width, imageInfo.top + imageInfo.height);
                                        cacheBitmap(publisher.feed, bitmap, dirty);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            volleyError.printStackTrace();
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns the first tile with this feed, or null if none matches.
     */
    private PublisherInfo findItem(String feed) {
        for (PublisherInfo i : items) {
            if (i.feed.equals(feed)) {
                return i;
            }
        }
        return null;
    }

    /**
     * The cache is static, so this clears the images for every instance of this view.
     */
    public void clearBitmapCache() {
        bitmapCache.clear();
    }

    /**
     * Keyed by feed and kept across views. Entries are only dropped through clearBitmapCache.
     */
    private static HashMap<String, Bitmap> bitmapCache = new HashMap<>();

    public interface OnPublisherItemClickListener {
        void onItemClick(PublisherGroupView.PublisherInfo item);
    }

    /**
     * left, top, width and height give the tile's bounds in view pixels, while right and bottom
     * give its title origin.
     */
    public static class PublisherInfo {
        int left, top, right, bottom;
        int width, height;
        public String name;
        public String feed;
    }
}
