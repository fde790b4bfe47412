package flipboard.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import app.util2.DisplayUtils;

/**
 * A row of dots under a carousel, one for each page, the current page's dot filled. It follows the
 * scroll (the fill moves from one dot to the next) and takes a light colour over the carousel's
 * dark pages. Style "light" keeps it light on every page.
 */
public class PageIndicator extends View {
    private final String style;
    private final CarouselView carousel;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int radius;
    private final int spacing;
    private int count;
    private int position;
    private float positionOffset;

    public PageIndicator(Context context, String style, CarouselView carousel) {
        super(context);
        this.style = style;
        this.carousel = carousel;
        radius = DisplayUtils.dpToPx(context, 3);
        spacing = DisplayUtils.dpToPx(context, 12);
    }

    public void setIndicatorCount(int count) {
        this.count = count;
        requestLayout();
        invalidate();
    }

    public void updatePosition(int position, float positionOffset) {
        this.position = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    private boolean isLight() {
        return "light".equals(style) || (carousel.getPageView(position) != null && carousel.isDarkPage(position));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = count * spacing + getPaddingLeft() + getPaddingRight();
        int height = 2 * radius + spacing / 2 + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int color = isLight() ? Color.WHITE : Color.BLACK;
        float left = (getWidth() - count * spacing) / 2f + spacing / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            // The current dot is filled, fading into the next as the carousel scrolls toward it.
            float fill = i == position ? 1 - positionOffset : i == position + 1 ? positionOffset : 0;
            paint.setColor(color);
            paint.setAlpha((int) (255 * (0.3f + 0.7f * fill)));
            canvas.drawCircle(left + i * spacing, y, radius, paint);
        }
    }
}
