/*
 * Stacks a base view and an overlay view and lets the user drag the overlay vertically to dismiss
 * it, with the base fading in and growing from 93% to full scale as the overlay leaves. The first
 * added child becomes the base, and each later child replaces the overlay and slides in from the
 * bottom. Touches pass through handleTouch, which decides when a drag starts, moves the overlay
 * with the finger, and on release calls settle to choose animateOut or animateBack from velocity
 * and distance. When the closing fade finishes, the fragment tagged "detail" is removed.
 */
package flipboard.boxer.gui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.JavaUtil;

import java.lang.ref.WeakReference;

public class SlideLayout extends DetailTransitionLayout {
	AnimateDetailWrapper baseWrapper;

	AnimateDetailWrapper overlayWrapper;

	/**
	 * Set from animateOut until its fade finishes uncancelled or animateBack runs; while set,
	 * touches outside the overlay are swallowed and isSwipeEnabled does nothing.
	 */
	boolean isClosing;
	
	private View baseView;
	
	private View overlayView;
	
	private float dragProgress;
	
	private boolean dragging;
	
	private boolean swipingDown;
	
	/**
	 * Finger Y at DOWN, and once dragging, rebased so that finger Y minus it equals the overlay's
	 * Y.
	 */
	private float touchDownY;
	
	/**
	 * How much the base shrinks while fully covered: its scale runs from 1 - 0.07 = 0.93 up to 1.
	 */
	private static float shrinkFactor = 0.07f;
	
	private Interpolator slideInterpolator;
	
	private Interpolator resetInterpolator;
	
	public SlideLayout(Context context) {
		super(context);
	}

	public SlideLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlideLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		slideInterpolator = new AccelerateDecelerateInterpolator();
		resetInterpolator = new AccelerateDecelerateInterpolator();
	}

	@Override
	public void addView(View child) {
		// Every child is cast to ViewGroup, so it must be one; the wrapper is the child itself or
		// else its first child.
		super.addView(child);
		ViewGroup parent = (ViewGroup) child;
		if (this.baseWrapper == null) {
			if (child instanceof AnimateDetailWrapper) {
				baseWrapper = (AnimateDetailWrapper) child;
			} else {
				baseWrapper = (AnimateDetailWrapper) parent.getChildAt(0);
			}
			baseView = child;
			// Keeps an existing overlay above a base added after it.
			if (overlayView != null) {
				overlayView.bringToFront();
			}
		} else {
			// get rid of existing overlay if it exists
			if (overlayView != null) {
				// removeView clears overlayWrapper and overlayView before they are reassigned
				// below.
				removeView(overlayView);
			}
			if (child instanceof AnimateDetailWrapper) {
				overlayWrapper = (AnimateDetailWrapper) child;
			} else {
				overlayWrapper = (AnimateDetailWrapper) parent.getChildAt(0);
			}
			overlayView = child;
			// slide the new overlay in from the bottom
			animateBack(getHeight(), overlayWrapper.getAnimationDuration(), resetInterpolator);
		}
	}

	/**
	 * Forgets whichever tracked view is removed, so handleTouch ignores touches once the overlay
	 * is gone.
	 */
	@Override
	public void removeView(View view) {
		super.removeView(view);
		if (view == overlayView) {
			overlayWrapper = null;
			overlayView = null;
		} else if (view == baseView) {
			baseWrapper = null;
			baseView = null;
		} else {
			Log.w("boxer", "Removing a view that SlideLayout doesn't know about");
		}
	}

	/**
	 * Sees events before the children, so a drag can be taken over mid-gesture; once intercepted,
	 * onTouchEvent handles the rest while dragging lasts.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		AndroidUtil.handleActivityTouch((FragmentActivity) getContext());
		return handleTouch(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return dragging ? handleTouch(event) : false;
	}

	/**
	 * Returns true when this layout consumes the event; without an overlay nothing is consumed.
	 */
	private boolean handleTouch(MotionEvent event) {
		boolean consume = false;
		
		if (overlayWrapper != null) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				touchDownY = event.getY();
			}
			
			// Try to get the child scroll view to handle touch events if it wants
			if (event.getY() <= overlayWrapper.headerBottom) {
				requestDisallowInterceptTouchEvent(true);
				dragging = false;
			}
			
			// Start dragging if not dragging and need to drag
			if (!dragging) {
				// Whether the user has dragged beyond touch slop
				boolean moveBeyondSlop = Math.abs(event.getY() - touchDownY) > viewConfiguration.getScaledTouchSlop();
				boolean scrollViewCanScroll = canScrollAtPoint(overlayWrapper, false, (int) (event.getY() - touchDownY), (int) event.getX(), (int) event.getY());
				boolean hasOverlayOffset = overlayWrapper.getY() != 0;
				boolean touchOutsideOverlay = touchDownY < overlayWrapper.getY() || touchDownY > overlayWrapper.getY() + overlayWrapper.getHeight();
				
				// While closing, swallow touches outside the overlay
				if (isClosing && touchOutsideOverlay) {
					consume = true;
				} else 
					// Intercept touch if the overlay has an offset or the user wants to scroll down and the scroll view can no longer scroll
					if (hasOverlayOffset || (moveBeyondSlop && !scrollViewCanScroll)) {
						velocityTracker.clear();
						velocityTracker.addMovement(event);
						// An overlay already away from its rest position keeps its offset's
						// direction; otherwise the finger decides, so moving down from the DOWN
						// point means swiping down.
						swipingDown = hasOverlayOffset ? overlayWrapper.getY() > 0 : (touchDownY < event.getY());
						// With the overlay at 200 and the finger at 500, touchDownY becomes 300,
						// so the overlay continues from 200 without a jump.
						touchDownY = event.getY() - overlayWrapper.getY();
						dragging = true;
						dragProgress = Math.abs(overlayWrapper.getY()) / getHeight();
						// Running settle animations are stopped so they don't fight the finger.
						cancelAnimators();
						requestDisallowInterceptTouchEvent(true);
					}
			}
			
			if (dragging) {
				consume = true;
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					velocityTracker.addMovement(event);
					// Update the progress of the interaction and redraw.
					float deltaY = event.getY() - touchDownY;
					// Clamped to the swipe direction so the overlay cannot be dragged past its
					// rest position to the other side.
					deltaY = swipingDown ? Math.max(0, deltaY) : Math.min(0, deltaY);
					// With height 1000 and deltaY 300: progress 0.3, base alpha 0.3 and scale 1 -
					// 0.07 * 0.7 = 0.951.
					float progress = Math.abs(deltaY / getHeight());
					overlayWrapper.setY(deltaY);
					baseWrapper.setAlpha(progress);
					float scale = 1.0f - (shrinkFactor * (1.0f - progress));
					baseWrapper.setScaleX(scale);
					baseWrapper.setScaleY(scale);
				}
				if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					// Units of 1 give velocity in pixels per millisecond, the unit of settle's 0.5
					// threshold.
					velocityTracker.computeCurrentVelocity(1);
					dragging = false;
					settle(velocityTracker.getYVelocity());
					requestDisallowInterceptTouchEvent(false);
				}
			}
		}
		
		return consume;
	}

	/**
	 * A fling faster than 0.5 px/ms in the swipe direction closes and a fling the other way
	 * returns; slower releases close only past halfway.
	 */
	private void settle(float velocity) {
		float speed = Math.abs(velocity);
		float progress = Math.abs(overlayWrapper.getY()/getHeight());
		if (speed > 0.5) {
			if ((swipingDown && velocity > 0) || (!swipingDown && velocity < 0)) {
				int remainingY = (int) (getHeight() - Math.abs(overlayWrapper.getY()));
				// Closing takes the longer of two thirds of the base duration and remaining
				// distance over speed: height 1000, Y 400 and speed 2 give 600 / 2 = 300 ms,
				// against 200 ms for a 300 ms duration.
				int extraTime = (int) Math.max((overlayWrapper.getAnimationDuration() / 1.5f), remainingY / speed);
				animateOut(overlayWrapper.getY() < 0 ? -getHeight() : getHeight(), extraTime, slideInterpolator);
			} else {
				// time from the distance back and the speed, clamped to a sane range
				int extraTime = (int) JavaUtil.clamp((int) ((int) Math.max(0, getHeight() * progress/2) / speed),
													 overlayWrapper.getAnimationDuration() / 4.0f,
													 overlayWrapper.getAnimationDuration() * 1.5f);
				// E.g. progress 0.4 of height 1000 at speed 1 gives 200 ms, inside the 75 to 450
				// ms range for a 300 ms duration.
				animateBack(overlayWrapper.getY(), extraTime, slideInterpolator);
			}
		} else {
			// Slow release: half the base duration either way, decided by whether the overlay has
			// travelled half the height.
			if (progress < 0.5) {
				animateBack(overlayWrapper.getY(), overlayWrapper.getAnimationDuration() / 2, resetInterpolator);
			} else {
				animateOut(overlayWrapper.getY() < 0 ? -getHeight() : getHeight(), overlayWrapper.getAnimationDuration() / 2, resetInterpolator);
			}
		}
	}

	/**
	 * Returns the overlay to Y 0 and hides the base at 0.93 scale; the four animators start
	 * together and are each recorded in animators through a weak reference.
	 */
	public void animateBack(float fromY, int duration, Interpolator interpolator) {
		isClosing = false;
		ValueAnimator overlayAnimator = ObjectAnimator.ofFloat(overlayWrapper, "y", fromY, 0).setDuration(duration);
		overlayAnimator.setInterpolator(interpolator);
		animators.add(new WeakReference<ValueAnimator>(overlayAnimator));
		overlayAnimator.start();
		
		ValueAnimator alphaAnimator = ObjectAnimator.ofFloat(baseWrapper, "alpha", baseWrapper.getAlpha(), 0).setDuration(duration);
		alphaAnimator.setInterpolator(interpolator);
		animators.add(new WeakReference<ValueAnimator>(alphaAnimator));
		alphaAnimator.start();

		ValueAnimator scaleXAnimator = ObjectAnimator.ofFloat(baseWrapper, "scaleX", baseWrapper.getScaleX(), 1.0f - shrinkFactor).setDuration(duration);
		scaleXAnimator.setInterpolator(interpolator);
		animators.add(new WeakReference<ValueAnimator>(scaleXAnimator));
		scaleXAnimator.start();
		
		ValueAnimator scaleYAnimator = ObjectAnimator.ofFloat(baseWrapper, "scaleY", baseWrapper.getScaleY(), 1.0f - shrinkFactor).setDuration(duration);
		scaleYAnimator.setInterpolator(interpolator);
		animators.add(new WeakReference<ValueAnimator>(scaleYAnimator));
		scaleYAnimator.start();
	}

	/**
	 * Moves the overlay to toY while the base returns to full opacity and scale; only the alpha
	 * animator carries the end listener.
	 */
	public void animateOut(float toY, int duration, Interpolator interpolator) {
		isClosing = true;
		ValueAnimator overlayAnimator = ObjectAnimator.ofFloat(overlayWrapper, "y", overlayWrapper.getY(), toY).setDuration(duration);
		overlayAnimator.setInterpolator(interpolator);
		animators.add(new WeakReference<ValueAnimator>(overlayAnimator));
		overlayAnimator.start();
		
		ValueAnimator alphaAnimator = ObjectAnimator.ofFloat(baseWrapper, "alpha", baseWrapper.getAlpha(), 1).setDuration(duration);
		alphaAnimator.setInterpolator(interpolator);
		alphaAnimator.addListener(new Animator.AnimatorListener() {
			public boolean cancelled;
			public void onAnimationStart(Animator animation) {}
			public void onAnimationRepeat(Animator animation) {}
			public void onAnimationEnd(Animator animation) {
				// A cancelled fade skips removal and leaves isClosing set until animateBack clears
				// it.
				if (!cancelled && !fragmentManager.isDestroyed()) {
					// Remove the detail fragment once the overlay is gone
					final Fragment fragment = fragmentManager.findFragmentByTag("detail");
					if (fragment != null) {
						// The transaction is posted rather than run inside the callback, and
						// skipped if the fragment has since detached.
						post(new Runnable() {
							public void run() {
								if (fragment.getActivity() != null) {
									fragmentManager.beginTransaction().remove(fragment).commit();
								}
							}
						});
					}
					
					isClosing = false;
				}
			}
			public void onAnimationCancel(Animator animation) {
				cancelled = true;
			}
		});
		animators.add(new WeakReference<ValueAnimator>(alphaAnimator));
		alphaAnimator.start();

		ValueAnimator scaleXAnimator = ObjectAnimator.ofFloat(baseWrapper, "scaleX", baseWrapper.getScaleX(), 1.0f).setDuration(duration);
		scaleXAnimator.setInterpolator(interpolator);
		animators.add(new WeakReference<ValueAnimator>(scaleXAnimator));
		scaleXAnimator.start();
		
		ValueAnimator scaleYAnimator = ObjectAnimator.ofFloat(baseWrapper, "scaleY", baseWrapper.getScaleY(), 1.0f).setDuration(duration);
		scaleYAnimator.setInterpolator(interpolator);
		animators.add(new WeakReference<ValueAnimator>(scaleYAnimator));
		scaleYAnimator.start();
}

	/**
	 * Closes the overlay downward and returns true; with no overlay, or one already closing,
	 * returns false and does nothing.
	 */
	@Override
	public boolean isSwipeEnabled() {
		boolean canScroll = false;
		if (overlayWrapper != null && !isClosing) {
			cancelAnimators();
			animateOut(getHeight(), overlayWrapper.getAnimationDuration(), resetInterpolator);
			canScroll = true;
		}
		return canScroll;
	}
}
