/*
 * A ViewPager that ignores touches while it is disabled. When disabled, both touch methods return
 * false, so swipes neither change pages nor are taken from child views. Any exception thrown by
 * the pager's own touch handling is caught, its stack trace printed, and the event reported as not
 * handled.
 */
package flipboard.boxer.gui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

public class DisableableViewPager extends ViewPager {
    public DisableableViewPager(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Touches are handled only while the pager is enabled
        boolean result = false;
        if (isEnabled()) {
            try {
                result = super.onInterceptTouchEvent(event);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches are handled only while the pager is enabled
        boolean result = false;
        if (isEnabled()) {
            try {
                result = super.onTouchEvent(ev);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
