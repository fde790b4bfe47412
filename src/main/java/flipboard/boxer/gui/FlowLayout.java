/*
 * Arranges children left to right in rows, wrapping to a new row when the next child would pass
 * the right edge. The gap between items and the gap between rows come from XML attributes.
 * onMeasure measures every child, picks its position and stores it in the child's LayoutParams
 * left and top. onLayout then only places each child at that stored spot, so it depends on a
 * measure pass having run first. The generate and check overrides make sure every child carries
 * this class's LayoutParams, which both passes cast to.
 */
package flipboard.boxer.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import flipboard.core.R;

public class FlowLayout extends ViewGroup {
    /**
     * Pixel gap between neighbours on a row, read from itemSpacing; 0 when the attribute is
     * absent.
     */
    private int horizontalSpacing;
    /**
     * Pixel gap between rows, read from lineSpacing; 0 when absent.
     */
    private int verticalSpacing;

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return createDefaultLayoutParams();
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return createLayoutParamsFromAttributes(attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return createLayoutParamsFromParams(p);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout);
        try {
            horizontalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_itemSpacing, 0);
            verticalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_lineSpacing, 0);
        } finally {
            // Recycled in finally so the TypedArray is released even if reading a dimension
            // throws.
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Right bound a child's right edge may reach. Child x positions already include the left
        // padding, so only the right padding is subtracted. Example: width 300 and paddingRight 10
        // give 290.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight();

        // With an UNSPECIFIED width there is no bound, so no child ever wraps and all children
        // share one row.
        boolean modeSpecified = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;

        int height = getPaddingTop();
        int width = getPaddingLeft();

        int maxWidth = 0;
        int lineHeight = 0;
        // Set to horizontalSpacing for every child, so after the loop it is that gap if there were
        // children and 0 if there were none. An empty layout therefore subtracts nothing.
        int spacing = 0;

        int count = getChildCount();

        boolean wrappedLine = false;

        for (int index = 0; index < count; index++) {
            View child = getChildAt(index);

            measureChild(child, widthMeasureSpec, heightMeasureSpec);

            LayoutParams params = (LayoutParams) child.getLayoutParams();

            spacing = horizontalSpacing;
            // width is the x where this child would start. Example: widthSize 290, width 250 and a
            // 50 px child give 300 > 290, so the child starts the next row.
            if (modeSpecified && child.getMeasuredWidth() + width > widthSize) {
                //next flow
                wrappedLine = true;
                height    += lineHeight + verticalSpacing;
                lineHeight = 0;
                // The finished row's width drops the trailing gap that was added after its last
                // child.
                maxWidth   = Math.max(maxWidth, width - horizontalSpacing);
                width      = getPaddingLeft();
            } else {
                wrappedLine = false;
            }

            // These positions include the padding and are what onLayout later uses.
            params.left = width;
            params.top  = height;

            // Advances past the child plus one gap, so width always ends with a trailing gap.
            width += child.getMeasuredWidth() + horizontalSpacing;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }

        // The last line is added, also when the last child started it
        height  += lineHeight;
        // Also drops the trailing gap of the final row; spacing is 0 when there were no children.
        maxWidth = Math.max(maxWidth, width - spacing);

        int finalWidth  = maxWidth  + getPaddingRight();
        int finalHeight = height + getPaddingBottom();

        // resolveSize uses the spec size under EXACTLY and the smaller of the two under AT_MOST.
        setMeasuredDimension(resolveSize(finalWidth, widthMeasureSpec), resolveSize(finalHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean sizeChanged, int l, int t, int r, int b) {
        final int count = getChildCount();

        for (int index = 0; index < count; index++) {
            View child  = getChildAt(index);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Uses the left and top from the latest onMeasure together with the measured size.
            child.layout(lp.left, lp.top, lp.left + child.getMeasuredWidth(), lp.top + child.getMeasuredHeight());
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Returning false for other types makes ViewGroup convert them through
        // generateLayoutParams, so the casts in onMeasure and onLayout hold.
        return p instanceof LayoutParams;
    }

    protected LayoutParams createDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    public LayoutParams createLayoutParamsFromAttributes(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    protected LayoutParams createLayoutParamsFromParams(ViewGroup.LayoutParams p) {
        // Only width and height carry over; left and top stay 0 until the next measure.
        return new LayoutParams(p.width, p.height);
    }

    /**
     * Adds the position chosen in onMeasure, stored per child until onLayout reads it.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        int left;
        int top;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
