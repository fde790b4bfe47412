/*
 * Provides a frame layout whose height follows a vertical offset. It measures to fullHeight plus
 * offsetY, clamped between collapsedHeight and fullHeight, so negative offsets shrink it toward
 * the collapsed height. Heights come from the OffsetLayout styleable attributes or the setters,
 * and each setter requests a new layout. getOffsetRatio maps the offset from 0 (expanded) to 1
 * (collapsed).
 */
package flipboard.boxer.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import flipboard.boxer.gui.section.OffsetableView;
import flipboard.core.R;
import flipboard.toolbox.JavaUtil;

/**
 * A FrameLayout that implements {@link OffsetableView}.
 */
public class OffsetLayout extends FrameLayout implements OffsetableView {

    private int fullHeight;
    private int collapsedHeight;

    /**
     * Zero means full height; negative values collapse the view.
     */
    private int offsetY;

    public OffsetLayout(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public OffsetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public OffsetLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.OffsetLayout, 0, 0);
            try {
                // A missing attribute gives 0.
                fullHeight = a.getDimensionPixelSize(R.styleable.OffsetLayout_fullHeight, 0);
                collapsedHeight = a.getDimensionPixelSize(R.styleable.OffsetLayout_collapsedHeight, 0);
            } finally {
                a.recycle();
            }
        }
        offsetY = 0;
    }

    public int getFullHeight() {
        return fullHeight;
    }

    public int getCollapsedHeight() {
        return collapsedHeight;
    }

    public void setFullHeight(int fullHeight) {
        this.fullHeight = fullHeight;
        requestLayout();
    }

    public void setCollapsedHeight(int collapsedHeight) {
        this.collapsedHeight = collapsedHeight;
        requestLayout();
    }

    /**
     * Measures at once with the current width. onMeasure replaces the height spec, so the result
     * is the clamped internal height rather than collapsedHeight.
     */
    public void setOffsetYWithMeasure(int offsetY) {
        setOffsetY(offsetY);
        measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(collapsedHeight, MeasureSpec.EXACTLY));
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
        requestLayout();
    }

    public float getOffsetRatio() {
        // Example: full 300, collapsed 100 and offset -50 give 50/200 = 0.25. An offset of -300
        // gives 1.5, clamped to 1, and positive offsets clamp to 0.
        return JavaUtil.clamp((float) (offsetY * -1) / (fullHeight - collapsedHeight), 0f, 1f);
    }

    public boolean isExpanded() {
        return getOffsetRatio() == 0;
    }

    public boolean isCollapsed() {
        return getOffsetRatio() == 1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec passes through unchanged; the height is always forced to the clamped
        // internal height.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(getInternalHeight(), MeasureSpec.EXACTLY));
    }

    private int getInternalHeight() {
        // Example: full 300 and offset -50 give 250. Offset -250 gives 50, raised to collapsed
        // 100.
        return JavaUtil.clamp(fullHeight + offsetY, collapsedHeight, fullHeight);
    }
}
