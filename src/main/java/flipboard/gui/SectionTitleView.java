/*
 * Measures and positions a header title, either text or an image, with a drop-down arrow beside
 * it. onFinishInflate looks up the three children by id, so they must be in the inflated layout
 * before onMeasure or onLayout runs. onMeasure measures the arrow first and gives the title the
 * width that remains, shrinking the text when it does not fit. onLayout then centers each child
 * vertically and places the arrow after the title in left-to-right locales. The text title is used
 * while it is visible; otherwise the image title takes its place.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import flipboard.R;
import flipboard.util.LocaleUtil;

/**
 * Lays out a title (text or image) followed by a drop-down arrow.
 * <p/>
 * A text title that does not fit is shrunk, but not below the minimum title size.
 */
public class SectionTitleView extends ViewGroup {
    private View titleView;
    private View titleImageView;
    private View dropArrowView;
    /**
     * Lower bound in pixels for the shrunk title text; read once, when the view is constructed.
     */
    private final int minTitleSize = getResources().getDimensionPixelSize(R.dimen.header_title_minimum);

    public SectionTitleView(Context context) {
        this(context, null);
    }

    public SectionTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        titleView = findViewById(R.id.header_title);
        titleImageView = findViewById(R.id.header_title_image);
        dropArrowView = findViewById(R.id.header_drop_arrow);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int paddingRight = getPaddingRight();
        // Right edge of the content area in this view's own coordinates; in right-to-left locales
        // the title is aligned to it.
        final int width = r - l - paddingRight;
        l = getPaddingLeft();
        final int height = b - t;
        if (titleView.getVisibility() == View.VISIBLE) {
            final int childTop = (height - titleView.getMeasuredHeight()) / 2;
            // In right-to-left layout the title takes the right edge and l stays at the left
            // padding, so the arrow below ends up at the left.
            if (LocaleUtil.isRtl()) {
                titleView.layout(width - titleView.getMeasuredWidth(), childTop, width, childTop + titleView.getMeasuredHeight());
            } else {
                titleView.layout(l, childTop, l + titleView.getMeasuredWidth(), childTop + titleView.getMeasuredHeight());
                l += titleView.getMeasuredWidth();
            }
        } else {
            final int childTop = (height - titleImageView.getMeasuredHeight()) / 2;
            if (LocaleUtil.isRtl()) {
                titleImageView.layout(width - titleImageView.getMeasuredWidth(), childTop, width, childTop + titleImageView.getMeasuredHeight());
            } else {
                titleImageView.layout(l, childTop, l + titleImageView.getMeasuredWidth(), childTop + titleImageView.getMeasuredHeight());
                l += titleImageView.getMeasuredWidth();
            }
        }
        // The arrow is placed at the current l: directly after the title in left-to-right layout,
        // at the left padding in right-to-left layout.
        if (dropArrowView.getVisibility() != View.GONE) {
            final int childTop = (height - dropArrowView.getMeasuredHeight()) / 2;
            dropArrowView.layout(l, childTop, l + dropArrowView.getMeasuredWidth(), childTop + dropArrowView.getMeasuredHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthRequest = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec) - getPaddingBottom() - getPaddingTop();
        // One AT_MOST spec bounded by the height inside the padding, clamped to 0 when the padding
        // is larger than the offered height.
        final int childSpec = View.MeasureSpec.makeMeasureSpec(Math.max(0, height), View.MeasureSpec.AT_MOST);

        // A GONE arrow is not measured here, so the widths and height computed below use whatever
        // its last measure left.
        if (dropArrowView.getVisibility() != View.GONE) {
            dropArrowView.measure(childSpec, childSpec);
        }

        // figure out how much space the dropdown view takes up
        int maxWidth = widthRequest - dropArrowView.getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int width = dropArrowView.getMeasuredWidth() + getPaddingLeft() + getPaddingRight();
        height = dropArrowView.getMeasuredHeight(); // title will be centered vertically

        if (titleView.getVisibility() == View.VISIBLE) {
            // measure the title at its natural width
            titleView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), childSpec);

            // Shrinks the text in proportion to the overflow: a 40 px text that measures 500 px
            // wide against a maxWidth of 400 gets 40 * 400 / 500 = 32 px, raised to minTitleSize
            // if that is smaller, and is then measured again with maxWidth as the limit. The cast
            // requires the header_title view to be an AutoSizeTextView.
            if (titleView.getMeasuredWidth() > maxWidth) {
                int customTextSize;
                AutoSizeTextView tv = (AutoSizeTextView) titleView;
                customTextSize = (int) ((double) tv.getTextSize() * maxWidth / titleView.getMeasuredWidth());

                // minimum text size
                customTextSize = Math.max(customTextSize, minTitleSize);
                tv.setAutoTextSize(TypedValue.COMPLEX_UNIT_PX, customTextSize);
                titleView.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST), childSpec);
            }
            width += titleView.getMeasuredWidth();
        } else {
            // The image title is bounded by the leftover width and by the arrow's measured height,
            // not by the height offered to this view.
            titleImageView.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(dropArrowView.getMeasuredHeight(), View.MeasureSpec.AT_MOST));
            width += titleImageView.getMeasuredWidth();
        }

        int myWidth;
        final int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        // Unless the parent fixes the width, the view takes its content width: arrow, title and
        // horizontal padding.
        if (widthMode == View.MeasureSpec.EXACTLY) {
            myWidth = widthRequest;
        } else {
            myWidth = width;
        }

        int myHeight;
        final int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        // An exact height has the vertical padding subtracted, while the non-exact height is the
        // arrow's measured height alone, with no padding added.
        if (heightMode == View.MeasureSpec.EXACTLY) {
            myHeight = View.MeasureSpec.getSize(heightMeasureSpec) - getPaddingBottom() - getPaddingTop();
        } else {
            myHeight = height;
        }

        setMeasuredDimension(myWidth, myHeight);

    }
}
