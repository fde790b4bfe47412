/*
 * Vertical view pager that swallows any IllegalArgumentException thrown while the base pager
 * handles or intercepts a touch, reporting that event as not handled instead of letting it
 * propagate. canScrollVertically answers from the base class's internalCanScrollVertically.
 */
package flipboard.eap.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

public class EapVerticalViewPager extends VerticalViewPager {

    public EapVerticalViewPager(Context context) {
        super(context);
    }

    public EapVerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            return super.onTouchEvent(event);
        } catch (IllegalArgumentException e) { }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            return super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException e) {}
        return false;
    }

    @Override
    public boolean canScrollVertically(int dir) {
        return internalCanScrollVertically(dir);
    }
}
