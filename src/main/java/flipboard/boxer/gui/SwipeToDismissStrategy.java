/*
 * Contract that SwipeToDismissActivity delegates to: a strategy may wrap the content view, reports
 * the unwrapped view, and receives touches, swipe toggles, configuration changes and lifecycle
 * events.
 */
package flipboard.boxer.gui;

import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.View;

interface SwipeToDismissStrategy {

    View wrapView(View contentView);

    View getView();

    void onBackPressed();

    boolean onTouchEvent(MotionEvent ev);

    void setSwipeEnabled(boolean enabled);

    void onConfigurationChanged(Configuration newConfig);

    void onStart();

    void onDestroy();
}
