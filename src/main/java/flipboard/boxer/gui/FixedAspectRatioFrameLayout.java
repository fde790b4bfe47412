/*
 * Sizes a FrameLayout to a width/height ratio taken from XML attributes or set in code, optionally
 * capped by a maximum width and height. onMeasure clamps the offered sizes to the caps, derives
 * the missing or excess side from the ratio, and hands both to FrameLayout as exact sizes.
 */
package flipboard.boxer.gui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import flipboard.boxer.app.R;
import flipboard.res.app.AppResources;

/**
 * Layout that tries to keep a specified aspect ratio.
 */
public class FixedAspectRatioFrameLayout extends FrameLayout {

    /**
     * Width divided by height, so 1 gives a square; the caps start at -1, which turns them off.
     */
    private float aspectRatio = 1;
    private int maxHeight = -1;
    private int maxWidth = -1;

    public FixedAspectRatioFrameLayout(Context context) {
        super(context);
    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, 0);
    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs, defStyle);
    }

    private void readAttributes(AttributeSet attrs, int defStyle) {
        Resources.Theme theme = getContext().getTheme();
        TypedArray a = theme.obtainStyledAttributes(attrs, AppResources.StyleableAttrs.FixedAspectRatioFrameLayout, defStyle, 0);
        try {
            // Falls back to a ratio of 1 when the attribute is absent.
            aspectRatio = a.getFraction(R.styleable.BoxerFixedAspectRatioFrameLayout_fixedAspectRatio, 1, 1, 1);
            maxHeight = a.getDimensionPixelSize(R.styleable.BoxerFixedAspectRatioFrameLayout_fixedMaxHeight, -1);
            maxWidth = a.getDimensionPixelSize(R.styleable.BoxerFixedAspectRatioFrameLayout_fixedMaxWidth, -1);
        } finally {
            a.recycle();
        }
    }

    public void setAspectRatio(float aspectRatio) {
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // An UNSPECIFIED mode carries no usable size, so a set cap replaces it even when the cap
        // is the smaller value.
        if (maxWidth >= 0 && (width > maxWidth || MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)) {
            width = maxWidth;
        }

        if (maxHeight >= 0 && (height > maxHeight || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED)) {
            height = maxHeight;
        }

        // If neither side is positive, both stay as given and the layout is measured at that size.
        if (width <= 0) { // Height but no width
            if (height > 0) {
                width = (int) (aspectRatio * height);
            }
        } else {
            if (height <= 0) { // Width but no height
                height = (int) (width / aspectRatio);
            } else { // Both given: shrink one side to fit the ratio.
                // For width 400, height 400 and ratio 2, the ratio is wider than the space, so
                // height shrinks to 200; with ratio 0.5 the width shrinks to 200 instead, and an
                // equal ratio keeps both sides.
                if (aspectRatio > ((float) width) / height) {
                    height = (int) (width / aspectRatio);
                } else if (aspectRatio < ((float) width) / height) {
                    width = (int) (aspectRatio * height);
                }
            }
        }

        super.onMeasure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
