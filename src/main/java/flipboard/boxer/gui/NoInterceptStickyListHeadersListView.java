/*
 * Provides a sticky-header list that ignores children's requests to block touch interception and
 * intercepts hover moves. It also adds a scroll-to-position that retries until the target row is
 * reached. scrollToPositionWithOffset may first jump near the target, then records pendingPosition
 * and pendingOffset and starts a smooth scroll whose duration grows with distance. The wrapper
 * installed by setOnScrollListener forwards every callback, and posts another smooth scroll when
 * scrolling goes idle short of the target. A user drag or a public smoothScrollToPositionFromTop
 * call clears the target. Retries happen only after setOnScrollListener has been called.
 */
package flipboard.boxer.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class NoInterceptStickyListHeadersListView extends StickyListHeadersListView {

    /**
     * -1 means no pending target.
     */
    int pendingPosition = -1;
    int pendingOffset = 0;

    public NoInterceptStickyListHeadersListView(Context context) {
        super(context);
    }

    public NoInterceptStickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoInterceptStickyListHeadersListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // No-op
    }

    @Override
    public boolean onInterceptHoverEvent(MotionEvent event) {
        // Hover move events are always intercepted
        return event.getAction() == MotionEvent.ACTION_HOVER_MOVE || super.onInterceptHoverEvent(event);
    }

    @Override
    public void smoothScrollToPositionFromTop(int itemPosition, int offset, int duration) {
        // Cancel the pending scroll target and call through to super
        pendingPosition = -1;
        super.smoothScrollToPositionFromTop(itemPosition, offset, duration);
    }

    /** Scrolls, animated, until the row stands offset pixels below the top. */
    public void smoothScrollToPositionWithOffset(int itemPosition, int offset) {
        smoothScrollToPositionFromTop(itemPosition, offset);
    }

    /**
     * Beyond 7 rows it jumps to 5 rows short of the target so the animation stays short. Example:
     * first visible 2 and target 20 give setSelection(15).
     */
    public void scrollToPositionWithOffset(int itemPosition, int offset) {
        int firstVisibleItem = getFirstVisiblePosition();
        if (firstVisibleItem < itemPosition - 7) {
            setSelection(itemPosition - 5);
        } else if (firstVisibleItem > itemPosition + 7) {
            setSelection(itemPosition + 5);
        }

        // Remember target position and offset
        pendingPosition = itemPosition;
        pendingOffset = offset;

        // Call through to super
        super.smoothScrollToPositionFromTop(pendingPosition, pendingOffset, getScrollDistance(pendingPosition));
    }

    @Override
    public void setOnScrollListener(final AbsListView.OnScrollListener listener) {
        super.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                listener.onScrollStateChanged(view, scrollState);
                // Retries only when the first visible row differs from the target and the list can
                // still move toward it; the direction is 1 when the target lies below. Otherwise
                // the target is dropped.
                if (scrollState == SCROLL_STATE_IDLE) {
                    // Force pending scrolls if view is not at target position
                    if (pendingPosition >= 0 && view.getFirstVisiblePosition() != pendingPosition
                            && view.canScrollVertically(pendingPosition > view.getFirstVisiblePosition() ? 1 : -1)) {
                        // Posted so the retry runs after this callback. It calls super directly
                        // because the override would clear pendingPosition.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                NoInterceptStickyListHeadersListView.super.smoothScrollToPositionFromTop(pendingPosition, pendingOffset, getScrollDistance(pendingPosition));
                            }
                        });
                    } else {
                        pendingPosition = -1;
                        pendingOffset = 0;
                    }
                } else if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    pendingPosition = -1;
                    pendingOffset = 0;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
    }

    /**
     * Used as the scroll duration: 50 ms per row. Example: first visible 10 and target 4 give 300
     * ms.
     */
    int getScrollDistance(int itemPosition) {
        return 50 * Math.abs(getFirstVisiblePosition() - itemPosition);
    }
}
