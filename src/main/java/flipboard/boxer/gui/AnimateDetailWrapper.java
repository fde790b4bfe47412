package flipboard.boxer.gui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import flipboard.boxer.app.R;

/**
 * Wraps a screen of the older feed (the feed, or an item's detail) so the transition layout moves, fades and scales
 * it as one view. A drag that starts above {@link #headerBottom} (the screen's header) moves it.
 */
public class AnimateDetailWrapper extends FrameLayout {
    private static final int ANIMATION_DURATION_MILLIS = 300;

    public int headerBottom;
    final int mode;
    boolean reversed;
    private boolean animateOpen = true;

    public AnimateDetailWrapper(Context context, View content, int mode) {
        super(context);
        this.mode = mode;
        headerBottom = getResources().getDimensionPixelSize(R.dimen.header_height_min);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    /** A wrapper that does not animate open (a detail restored with its screen) takes its place at once. */
    public void setAnimateOpen(boolean animateOpen) {
        this.animateOpen = animateOpen;
    }

    /** The length of a move of this wrapper; the first move of one that does not animate open is immediate. */
    public int getAnimationDuration() {
        if (!animateOpen) {
            animateOpen = true;
            return 0;
        }
        return ANIMATION_DURATION_MILLIS;
    }
}
