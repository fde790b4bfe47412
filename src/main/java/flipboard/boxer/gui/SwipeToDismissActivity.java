/*
 * Base activity that picks a swipe-to-dismiss strategy at creation and routes content, lifecycle
 * callbacks, permission results and every touch through it. The virtual-screen strategy is used
 * when the SDK probe reports support. The screenshot strategy is used otherwise, or when probing
 * throws. dispatchTouchEvent feeds each event to the strategy first, then decides per gesture
 * whether child views see it. Vertical movement passes through; under the virtual-screen strategy
 * a horizontal swipe sends children a cancel and withholds the rest of the gesture.
 */
package flipboard.boxer.gui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.samsung.android.sdk.virtualscreen.SVirtualScreen;

import flipboard.boxer.BoxerApplication;
import flipboard.toolbox.AndroidUtil;

public abstract class SwipeToDismissActivity extends BoxerActivity {

    private static final int ANIMATION_DURATION_MILLIS = 300;
    private SwipeToDismissStrategy strategy;

    /**
     * Horizontal travel of 14 dp after which a gesture counts as a swipe under the virtual-screen
     * strategy.
     */
    private int swipeThresholdX;
    /**
     * Layout direction cached at creation and read directly by VirtualScreenStrategy; isRtl
     * recomputes it on each call.
     */
    boolean rtl;
    private int downX, downY;
    /**
     * 0 while undecided, 1 once a horizontal swipe has taken the gesture, 2 once it is a vertical
     * scroll.
     */
    private int swipeState;
    private int touchSlop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rtl = BoxerApplication.supportsRtl() && getResources().getConfiguration().getLayoutDirection() ==
                View.LAYOUT_DIRECTION_RTL;
        swipeThresholdX = AndroidUtil.dpToPx(SwipeToDismissActivity.this, 14);
        touchSlop = ViewConfiguration.get(SwipeToDismissActivity.this).getScaledTouchSlop();
        try {
            SVirtualScreen virtualScreen = new SVirtualScreen();
            if (virtualScreen.a(1)) {
                strategy = new VirtualScreenStrategy(this);
            } else {
                strategy = new ScreenshotStrategy(this);
            }
        } catch (Throwable throwable) {
            // Catching Throwable also covers errors such as a missing SDK class, not just
            // exceptions.
            throwable.printStackTrace();                // fallback to screenshot strategy
            strategy = new ScreenshotStrategy(this);
        }
    }

    @Override
    public void setContentView(View view) {
        // All content passes through the strategy, which may wrap it in a pager;
        // setContentView(int) inflates and ends up here too.
        super.setContentView(strategy.wrapView(view));
    }

    @Override
    public void setContentView(int layoutResourceId) {
        setContentView(getLayoutInflater().inflate(layoutResourceId, null));
    }

    @Override
    protected View getContentView() {
        // Returns the unwrapped content when the strategy keeps one, so callers never get the
        // pager; VirtualScreenStrategy returns null and the default applies.
        View contentView = strategy.getView();
        if (contentView != null) {
            return contentView;
        }
        return super.getContentView();
    }

    @Override
    public View findViewById(int id) {
        View contentView = strategy.getView();
        if (contentView != null) {
            // Searches the unwrapped content rather than the whole window.
            return contentView.findViewById(id);
        }
        return super.findViewById(id);
    }

    public void setSwipeEnabled(boolean enabled) {
        strategy.setSwipeEnabled(enabled);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = false;
        // The strategy sees every event before any filtering, including ones later withheld from
        // children; its result is ignored.
        strategy.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                downX = (int) ev.getX();
                downY = (int) ev.getY();
                // Each new gesture starts undecided, and its down event is always delivered to
                // children.
                swipeState = 0;
                handled = super.dispatchTouchEvent(ev);
                break;
            }
            default: {
                if (swipeState == 0) {
                    // Vertical movement beyond touch slop is checked first, so a diagonal gesture
                    // becomes a scroll.
                    if (Math.abs(ev.getY() - downY) > touchSlop) {
                        swipeState = 2;
                        swipeState = 2;
                        handled = super.dispatchTouchEvent(ev);
                    } else if (strategy instanceof VirtualScreenStrategy && Math.abs((ev
                            .getX() - downX)) > swipeThresholdX) {
                        // Where 14 dp is 42 px, a move 50 px sideways and within the slop
                        // vertically marks a swipe; children get one ACTION_CANCEL, and later
                        // events of the gesture match no branch and are not dispatched.
                        swipeState = 1;
                        // Cancel the event if it is a swipe
                        MotionEvent cancelMotionEvent = MotionEvent.obtain(ev);
                        cancelMotionEvent.setAction(MotionEvent.ACTION_CANCEL);
                        handled = super.dispatchTouchEvent(cancelMotionEvent);
                    } else {
                        // Dispatch event if we haven't reach the threshold yet
                        handled = super.dispatchTouchEvent(ev);
                    }
                } else if (swipeState == 2) {
                    // Assume subsequent events are vertical scroll
                    handled = super.dispatchTouchEvent(ev);
                }
                break;
            }
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        strategy.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        strategy.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        strategy.onDestroy();
    }

    void animateBackground(boolean toBlack) {
        if (toBlack) {
            // true lets the wallpaper show behind the window and fades the status bar to
            // transparent over 300 ms.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
            animateStatusBarColor(Color.TRANSPARENT, ANIMATION_DURATION_MILLIS, null);
        } else {
            // The wallpaper flag is cleared only after the status bar finishes fading to black, so
            // the backdrop stays visible during the fade.
            animateStatusBarColor(Color.BLACK, ANIMATION_DURATION_MILLIS, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
                }
            });
        }
    }

    boolean isRtl() {
        return BoxerApplication.supportsRtl() && getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request code 1 is the storage request made when the pager settles on the screenshot
        // page, which happens only under ScreenshotStrategy.
        if (requestCode == 1) {
            ((ScreenshotStrategy)strategy).onPermissionResult(grantResults);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        strategy.onConfigurationChanged(newConfig);
    }
}
