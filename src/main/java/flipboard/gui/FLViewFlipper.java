package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ViewFlipper;

import flipboard.res.R;

public class FLViewFlipper extends ViewFlipper {
    public FLViewFlipper(Context context) {
        super(context);
    }

    public FLViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Determines if the first view is currently being displayed.
     */
    public final boolean isFirstViewShowing() {
        return indexOfChild(getCurrentView()) == 0;
    }

    /**
     * Remove the current view (and all after it) from the view flipper. This shows the previous view before removing.
     */
    public final void removeCurrentAndAfter() {
        setInAnimation(getContext(), R.anim.slide_in_from_start);
        setOutAnimation(getContext(), R.anim.slide_out_to_end);

        // Read before showPrevious() moves the display, so removal starts at the view that was
        // showing.
        int currentViewIndex = indexOfChild(getCurrentView());
        showPrevious();

        // For example, with five children and index 2 showing, this removes three views (2, 3 and
        // 4).
        int numViewsToRemove = getChildCount() - currentViewIndex;
        removeViews(currentViewIndex, numViewsToRemove);
    }

    /**
     * Pushes a view onto the stack, and displays it.
     *
     * @param view the view to push.
     */
    public final void pushView(View view) {
        addView(view);
        setInAnimation(getContext(), R.anim.slide_in_from_end);
        setOutAnimation(getContext(), R.anim.slide_out_to_start);
        showNext();
    }

    @Override
    public void onDetachedFromWindow() {
        // An exception from the parent's detach is caught here, and flipping is stopped instead of
        // letting it propagate.
        try {
            super.onDetachedFromWindow();
        } catch (Exception e) {
            stopFlipping();
        }
    }
}
