/*
 * Sizes a grid RecyclerView to its content by measuring every item through the recycler in
 * onMeasure, rather than taking the size the parent offers. For each position, measureChild
 * fetches a view, measures it against a padding-adjusted spec, writes its width and height with
 * margins into the shared childSize array, and hands the view back to the recycler. onMeasure then
 * sums one item per span along the item axis and takes the cross-axis size from position 0. An
 * EXACTLY spec on either axis replaces the computed size for that axis.
 */
package flipboard.gui;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class FixedGridLayoutManager extends GridLayoutManager {
    /**
     * Scratch buffer reused for every measured child: index 0 holds the width and index 1 the
     * height, both with margins. It is never cleared, so a position whose view comes back null
     * leaves the previous child's values in place.
     */
    private int[] childSize = new int[2];
    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int widthSize = View.MeasureSpec.getSize(widthSpec);
        final int heightSize = View.MeasureSpec.getSize(heightSpec);
        int width = 0;
        int height = 0;

        // Each position whose index is a multiple of getSpanCount() adds its size along one axis, and only
        // position 0 sets the other axis. With getSpanCount() == 3 and 7 items, positions 0, 3 and 6 are
        // summed. getSpanCount() must not return 0, or the modulo throws.
        for (int i = 0; i < getItemCount(); i++) {
            measureChild(recycler, i, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), childSize);
            // Orientation 0 is the horizontal orientation, so items advance along the width and
            // the first item gives the height.
            if (this.getOrientation() == 0) {
                if (i % getSpanCount() == 0) {
                    width += childSize[0];
                }
                if (i == 0) {
                    height = childSize[1];
                }
            } else {
                if (i % getSpanCount() == 0) {
                    height += childSize[1];
                }
                if (i == 0) {
                    width = childSize[0];
                }
            }
        }
        // Only an exact spec replaces the content size; under AT_MOST or UNSPECIFIED the summed
        // content size is kept as is, even when it is larger than an AT_MOST limit.
        if (widthMode == View.MeasureSpec.EXACTLY) {
            width = widthSize;
        }

        if (heightMode == View.MeasureSpec.EXACTLY) {
            height = heightSize;
        }

        setMeasuredDimension(width, height);
    }

    // Measures the child at the given position and stores its size including margins in dimensions.
    private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec, int heightSpec, int[] dimensions) {
        View child = recycler.getViewForPosition(position);

        if (child == null) {
            return;
        }
        RecyclerView.LayoutParams p = (RecyclerView.LayoutParams)child.getLayoutParams();
        // getChildMeasureSpec subtracts the padding from the given spec and applies the child's
        // layout width, so a fixed layout width yields an exact spec whatever mode was passed in.
        final int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, getPaddingLeft() + getPaddingRight(), p.width);
        final int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, getPaddingTop() + getPaddingBottom(), p.height);
        child.measure(childWidthSpec, childHeightSpec);
        dimensions[0] = child.getMeasuredWidth() + p.leftMargin + p.rightMargin;
        dimensions[1] = child.getMeasuredHeight() + p.bottomMargin + p.topMargin;

        // Returns the view to the recycler so it can be reused for other positions or for the real
        // layout pass.
        recycler.recycleView(child);
    }

    /**
     * Starts with a span count of 1, so until the span count is changed every position adds to the
     * summed axis.
     */
    protected FixedGridLayoutManager() {
        super(null, 1);
    }
}
