package flipboard.boxer.gui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The older feed's root: it holds the feed and, over it, an item's detail, and moves between them. The fragment
 * manager is the one that adds and removes the "detail" fragment.
 */
public abstract class DetailTransitionLayout extends FrameLayout {
    protected FragmentManager fragmentManager;
    protected final List<WeakReference<ValueAnimator>> animators = new ArrayList<>();
    protected final ViewConfiguration viewConfiguration = ViewConfiguration.get(getContext());
    protected final VelocityTracker velocityTracker = VelocityTracker.obtain();

    public DetailTransitionLayout(Context context) {
        super(context);
    }

    public DetailTransitionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetailTransitionLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /** Stops the transition's running animations where they are. */
    protected void cancelAnimators() {
        for (WeakReference<ValueAnimator> reference : animators) {
            ValueAnimator animator = reference.get();
            if (animator != null) {
                animator.cancel();
            }
        }
        animators.clear();
    }

    /**
     * Whether a view under the point (x, y, in v's coordinates) can still scroll its content by the drag dy (a drag
     * down, dy > 0, scrolls towards the top); checkV: whether v itself counts, not only its children.
     */
    protected boolean canScrollAtPoint(View v, boolean checkV, int dy, int x, int y) {
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            int scrollX = v.getScrollX();
            int scrollY = v.getScrollY();
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                int childX = x + scrollX - child.getLeft();
                int childY = y + scrollY - child.getTop();
                if (child.getVisibility() == View.VISIBLE && childX >= 0 && childX < child.getWidth()
                        && childY >= 0 && childY < child.getHeight()
                        && canScrollAtPoint(child, true, dy, childX, childY)) {
                    return true;
                }
            }
        }
        return checkV && v.canScrollVertically(-dy);
    }

    /** True while a detail is shown over the feed; the call starts closing it. */
    public abstract boolean isSwipeEnabled();
}
