package flipboard.boxer.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that ignores requests from its children to disallow touch interception
 * by its parents.
 */
public class NoInterceptFrameLayout extends FrameLayout {

    public NoInterceptFrameLayout(Context context) {
        super(context);
    }

    public NoInterceptFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoInterceptFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Ignoring the request lets ancestors keep intercepting touches even when a child asks them
     * not to.
     */
    @SuppressWarnings("NullableProblems")
    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // No-op
    }
}
