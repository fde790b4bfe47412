/*
 * Implements swipe-to-dismiss by shifting the virtual screen horizontally under the finger instead
 * of wrapping the content. onTouchEvent runs a per-gesture state machine. After a press, a shallow
 * move toward the left in LTR (right in RTL) binds the screen one pixel short of full offset and
 * starts a drag. Each later move becomes an offset, and release animates either to 0 or to the
 * full screen width. scrollTo posts offsets to a VirtualScreenHandler on a low-priority
 * HandlerThread, and offsets made before the first bind succeeds wait in pendingOffsets until
 * flushed.
 */
package flipboard.boxer.gui;

import android.animation.ValueAnimator;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.HandlerThread;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

import com.samsung.android.sdk.virtualscreen.SVirtualScreenManager;

import flipboard.toolbox.AndroidUtil;

import java.util.ArrayList;

class VirtualScreenStrategy implements SwipeToDismissStrategy {

    final SwipeToDismissActivity activity;
    ValueAnimator offsetAnimator;
    boolean pressed;
    boolean dragging;
    VelocityTracker velocityTracker;
    int maxFlingVelocity;
    int touchSlop;
    /**
     * Position from the previous handled event; movement deltas and direction are measured against
     * it.
     */
    int lastX;
    /**
     * Finger x where the drag began; drag offsets are relative to it.
     */
    int downX;
    int lastY;
    int orientation;
    boolean rtlSupport;
    /**
     * Re-read on orientation change so the full offset matches the current width.
     */
    int screenWidth;
    SVirtualScreenManager virtualScreenManager;
    /**
     * Offsets produced before the first successful bind of a drag, replayed in order by
     * flushPendingOffsets.
     */
    private ArrayList<Integer> pendingOffsets;
    /**
     * Set once the first bind of a drag succeeds, after which moves post offsets directly; cleared
     * by resetGesture.
     */
    boolean animating;
    private boolean enabled;
    VirtualScreenHandler handler;
    HandlerThread handlerThread;

    VirtualScreenStrategy(SwipeToDismissActivity activity) {
        this.activity = activity;
        dragging = false;
        rtlSupport = false;
        screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        offsetAnimator = new ValueAnimator();
        touchSlop = AndroidUtil.dpToPx(activity, 14);
        maxFlingVelocity = ViewConfiguration.get(activity.getApplicationContext())
                .getScaledMaximumFlingVelocity();
        orientation = activity.getResources().getConfiguration().orientation;
        pressed = false;
        animating = false;
        pendingOffsets = new ArrayList<>();
        virtualScreenManager = new SVirtualScreenManager(activity);
        if (activity.getIntent() != null) {
            rtlSupport = activity.getIntent().getBooleanExtra("supportRtl", false);
        }

        handlerThread = new HandlerThread("ZeroPageUpdateThread");
        // Offset updates run on their own low-priority thread, whose looper drives the handler.
        handlerThread.setPriority(Thread.MIN_PRIORITY);
        handlerThread.start();
        handler = new VirtualScreenHandler(this, handlerThread.getLooper());
    }

    @Override
    public View wrapView(View contentView) {
        return contentView;
    }

    @Override
    public View getView() {
        // Content is never wrapped, so the activity falls back to its default content view and
        // view lookups.
        return null;
    }

    @Override
    public void setSwipeEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (enabled) {
            if (!dragging) {
                // Outside a drag, a successful unbind consumes the event and the gesture logic is
                // skipped for it.
                if (virtualScreenManager.unbindVirtualScreen()) {
                    return true;
                }
            }

            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            }

            velocityTracker.addMovement(event);

            int x = (int) event.getX();
            int y = (int) event.getY();

            final int completeOffset;
            // The full offset is one screen width, negative in RTL: a 1080 px wide LTR screen
            // gives 1080.
            if (activity.rtl) {
                completeOffset = -screenWidth;
            } else {
                completeOffset = screenWidth;
            }

            int xDiff = Math.abs(x - lastX);
            int yDiff = Math.abs(y - lastY);

            // Angle of this event's movement from horizontal in radians, measured from lastX and
            // lastY rather than from the down point.
            float angle = (float) Math.atan2(yDiff, xDiff);

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Clears state left over from any earlier gesture.
                    resetGesture();
                    pressed = true;
                    downX = lastX = x;
                    lastY = y;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture returns the screen to offset 0.
                    scrollTo(0, 0);
                    resetGesture();
                    recycleVelocityTracker();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!pressed && !dragging) {
                        break;
                    }

                    if (dragging) {
                        // Moving rightward in LTR, or leftward in RTL, drops queued offsets so
                        // stale positions are not replayed.
                        if (activity.rtl ? lastX > x : lastX < x) {
                            pendingOffsets.clear();
                            handler.clearPending();
                        }

                        lastX = x;
                        lastY = y;

                        // For 1080 px LTR with downX 900, x 700 gives 880, while x 950 gives 1130
                        // and is clamped to 1080, so the screen never passes its full offset.
                        int offset = completeOffset + x - downX;

                        if (activity.rtl ? offset < completeOffset : offset > completeOffset) {
                            offset = completeOffset;
                        }

                        // Skips posting when the screen sits at 0 and the finger is exactly back
                        // at the drag start.
                        if (virtualScreenManager.getOffset().x != 0 || offset != completeOffset) {
                            if (!animating) {
                                pendingOffsets.add(offset);
                                if (activity.rtl) {
                                    // The first move of a drag queues its offset and binds one
                                    // pixel short of full; only when that bind succeeds are the
                                    // queued offsets flushed and later moves posted directly.
                                    if (moveVirtualScreen(completeOffset + 1, 0)) {
                                        flushPendingOffsets();
                                        animating = true;
                                    }
                                } else {
                                    if (moveVirtualScreen(completeOffset - 1, 0)) {
                                        flushPendingOffsets();
                                        animating = true;
                                    }
                                }
                            } else {
                                scrollTo(offset, 0);
                            }
                        }
                    } else {
                        // Before a drag, a move in the other direction only re-anchors lastX and
                        // lastY and drops queued offsets.
                        if (activity.rtl ? lastX > x : lastX < x) {
                            lastX = x;
                            lastY = y;

                            pendingOffsets.clear();
                            handler.clearPending();
                        } else {
                            // A drag starts only for a shallow move of at most touchSlop
                            // vertically and at least touchSlop horizontally since the last
                            // anchor.
                            if (angle > 1.1309735f || yDiff > touchSlop || xDiff < touchSlop) {
                                break;
                            }

                            if (activity.rtl) {
                                moveVirtualScreen(completeOffset + 1, 0);
                            } else {
                                moveVirtualScreen(completeOffset - 1, 0);
                            }

                            dragging = true;
                            // Offsets are measured from here, so the drag starts at completeOffset
                            // without a jump.
                            downX = x;
                        }
                    }

                    break;
                case MotionEvent.ACTION_UP:

                    if (!pressed && !dragging) {
                        break;
                    }

                    if (dragging) {
                        // Velocity in pixels per second, capped at the system maximum fling
                        // velocity.
                        velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                        int xVelocity = (int) velocityTracker.getXVelocity();

                        int offset = completeOffset + x - downX;

                        if (activity.rtl ? offset < completeOffset : offset > completeOffset) {
                            offset = completeOffset;
                        }

                        if (virtualScreenManager.getOffset().x != 0 || offset != completeOffset) {
                            if (!animating) {
                                // If the first bind of the drag never succeeded, the buffered
                                // offsets are sent before animating.
                                flushPendingOffsets();
                            }

                            if (activity.rtl) {
                                // Mirrors the LTR rule below: a velocity of -2200 or less never
                                // resets, while 2200 or more, or an offset at or above 72% of
                                // -screenWidth, resets to 0.
                                animateTo(offset, ANIMATION_DURATION_MILLIS, xVelocity > -2200 &&
                                        (xVelocity >= 2200 || offset >= completeOffset * 0.72f));
                            } else {
                                // For 1080 px LTR, release at offset 700 with zero velocity resets
                                // since 700 is at most 777.6; at 900 it animates to 1080 unless
                                // velocity is -2200 or lower; a velocity of 2200 or more never
                                // resets.
                                animateTo(offset, ANIMATION_DURATION_MILLIS, xVelocity < 2200 &&
                                        (xVelocity <= -2200 || offset <= completeOffset * 0.72f));
                            }
                        }
                    }

                    lastX = x;
                    lastY = y;

                    resetGesture();
                    recycleVelocityTracker();

                    break;
            }
        }
        return dragging;
    }

    private void resetGesture() {

        if (pendingOffsets == null) {
            pendingOffsets = new ArrayList<>();
        }

        pendingOffsets.clear();
        pressed = false;
        dragging = false;
        animating = false;
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            // A tracker is obtained lazily per gesture and returned to the pool on up or cancel.
            velocityTracker.clear();
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private void flushPendingOffsets() {
        if (pendingOffsets != null) {
            if (pendingOffsets.size() > 0) {
                for (Integer pendingOffset : pendingOffsets) {
                    scrollTo(pendingOffset, 0);
                }

                pendingOffsets.clear();
            }
        }
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Width is re-read only when the orientation actually changes.
        if (orientation != newConfig.orientation) {
            screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            orientation = newConfig.orientation;
        }
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onDestroy() {
        // Stops the update thread and drops any queued offsets.
        handlerThread.quitSafely();
        handler.clearPending();
    }

    /**
     * Only the x offset is sent; the handler always binds with y 0.
     */
    public void scrollTo(int xOffset, int yOffset) {
        Bundle bundle = new Bundle();
        bundle.putInt("offsetX", xOffset);
        handler.postOffset(bundle);
    }

    public boolean moveVirtualScreen(int xOffset, int yOffset) {
        if (virtualScreenManager != null) {
            return virtualScreenManager.bindVirtualScreen(xOffset, yOffset);
        } else {
            return false;
        }
    }

    private static final int ANIMATION_DURATION_MILLIS = 300;

    private void animateTo(int start, int duration, final boolean shouldReset) {
        if (offsetAnimator == null) {
            offsetAnimator = new ValueAnimator();
        }

        // A running animation keeps its targets and listeners.
        if (!offsetAnimator.isRunning()) {
            offsetAnimator.removeAllUpdateListeners();
            offsetAnimator.removeAllListeners();
            // Animates from the release offset to 0 or to the complete offset for the direction.
            offsetAnimator.setIntValues(start, shouldReset ? 0 : (activity.rtl ? -screenWidth : screenWidth));
            offsetAnimator.setInterpolator(new DecelerateInterpolator());
            offsetAnimator.setDuration(duration);
            offsetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Integer value = (Integer) animation.getAnimatedValue();
                    // Each frame posts the animated offset to the update thread, which skips
                    // values equal to the current offset.
                    scrollTo(value, 0);
                }
            });
        }

        offsetAnimator.start();
    }
}
