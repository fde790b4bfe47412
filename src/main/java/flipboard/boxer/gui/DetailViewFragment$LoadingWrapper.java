/*
 * Wraps the fragment's root view in an AnimateDetailWrapper. While the fragment's pageLoading flag
 * is true, each intercept call asks the ancestors not to intercept touches, though the wrapper's
 * own intercept result still decides.
 */
package flipboard.boxer.gui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

class DetailViewFragment$LoadingWrapper extends AnimateDetailWrapper {

    DetailViewFragment$LoadingWrapper(DetailViewFragment fragment, Context context, View view, int mode) {
        super(context, view, mode);
        this.fragment = fragment;
    }

    final DetailViewFragment fragment;

    // Keeps the parent from intercepting touches while the page is loading
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(this.fragment.pageLoading) {
            this.requestDisallowInterceptTouchEvent(true);
        }

        return super.onInterceptTouchEvent(ev);
    }
}
