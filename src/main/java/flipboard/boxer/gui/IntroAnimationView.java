/*
 * Plays a timed full-screen sequence. One TopicIntroView per entry of TopicManager.topicIds zooms
 * in; then the views slide down and are removed, last first; then the end view slides in and the
 * completion runnable runs. startIntro schedules every step at once with postDelayed on one
 * running delay, so the steps run in order on the UI thread. The exit steps find the entry views
 * by their topic tag. All touches are swallowed throughout.
 */
package flipboard.boxer.gui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import flipboard.boxer.app.R;
import flipboard.boxer.settings.TopicManager;

import java.util.List;

/**
 * The intro animation combines topic intro animations for each topic we're reading about.
 * The animation ends with the end animation.
 */
public class IntroAnimationView extends FrameLayout {
    /**
     * Shown at the end of the sequence; this class never adds it. Set it through setEndView before
     * startIntro.
     */
    View endView;
    /**
     * Read when startIntro schedules it, so it must be set before that call.
     */
    private Runnable completionRunnable;

    public IntroAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCompletionRunnable(Runnable completionRunnable) {
        this.completionRunnable = completionRunnable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting every event sends touches to onTouchEvent, which consumes them, so children
        // never receive input.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    /**
     * delay is the ms before the first topic starts. useFade hides the end view and fades the
     * first topic in.
     */
    public void startIntro(int delay, boolean useFade) {
        if (useFade && endView != null) {
            endView.setAlpha(0.0f);
        }
        final List<String> topics = TopicManager.topicIds;
        final boolean fadeEverything = useFade;
        for (int i = 0; i < topics.size(); i++) {
            final String topic = topics.get(i);
            // The first topic's view is added right away, hidden when fading, so it is in place
            // before its animation begins.
            if (i == 0) {
                // First topic gets an intro that may involve some delay
                final int duration;
                if (delay > 0) {
                    duration = 1500;
                } else {
                    duration = 2000;
                }
                final TopicIntroView topicView = new TopicIntroView(getContext(), topic);

                // Tag it so it can be found when it is moved out
                topicView.setTag(topic);
                addView(topicView);
                if (fadeEverything) {
                    topicView.setAlpha(0);
                }

                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (fadeEverything) {
                            topicView.fadeIn(400);
                        }
                        topicView.animateIn(duration, true);
                    }
                }, delay);
                // The next topic starts halfway through this one. Example: delay 0 gives a
                // duration of 2000, so the next topic starts at 1000.
                delay += (duration / 2);
            } else {
                // Subsequent topic intros overlap
                final int duration = (int) (2000.0 * Math.pow(0.75, i));

                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Created only when its turn comes; added last, so it draws above the
                        // earlier topics.
                        final TopicIntroView topicView = new TopicIntroView(getContext(), topic);

                        // Tag it so it can be found when it is moved out
                        topicView.setTag(topic);
                        addView(topicView);

                        topicView.fadeIn(100);
                        topicView.animateIn(duration, false);
                    }
                }, delay);
                delay += (duration / 2);
            }
        }

        // Slide the topics out, last one first
        for (int i = topics.size() - 1; i >= 0; i--) {
            final int topicIndex = i;
            final String topic = topics.get(i);
            // Integer division makes each exit step 83 ms after the previous one.
            delay += 250 / 3;
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The tagged view exists by now because every exit delay is scheduled after
                    // all entry delays.
                    final TopicIntroView topicView = (TopicIntroView) findViewWithTag(topic);
                    // Every topic but the last hides its title before sliding away.
                    if (topicIndex < topics.size() - 1) {
                        topicView.tagView.setVisibility(View.GONE);
                    }
                    final int shiftDuration = 250;
                    // Slides down by the container's height, then removes itself when the
                    // animation ends.
                    topicView.animate()
                            .setDuration(shiftDuration)
                            .setInterpolator(new AccelerateInterpolator())
                            .translationY(getHeight())
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    removeView(topicView);
                                }
                            });
                }
            }, delay);
        }

        // Slide in the end view
        final int showLastDuration = 250;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (endView != null) {
                    // Alpha is restored because useFade set it to 0.
                    endView.setAlpha(1.0f);
                    // Starts half the container's height above its resting place and slides down
                    // to 0.
                    endView.setTranslationY(-IntroAnimationView.this.getHeight() / 2);
                    endView.animate()
                            .setDuration(showLastDuration)
                            .setInterpolator(new AccelerateDecelerateInterpolator())
                            .translationY(0);
                }
            }
        }, delay);
        // Completion fires 500 ms after the end view starts: the 250 ms slide plus a 250 ms hold.
        delay += showLastDuration * 2;
        postDelayed(completionRunnable, delay);
    }

    public void setEndView(View endView) {
        this.endView = endView;
    }

    /**
     * One topic card: the topic icon cropped to fill, dimmed by a black filter at alpha 51 of 255,
     * with the centered topic title on top.
     */
    static class TopicIntroView extends FrameLayout {
        ImageView imageView;
        TextView tagView;

        public TopicIntroView(Context context, String topic) {
            super(context);
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setColorFilter(Color.argb(51, 0, 0, 0));
            imageView.setImageDrawable(TopicManager.getTopicIcon(context, topic));
            addView(imageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // Inflated with this view as parent but not attached, so its LayoutParams are
            // FrameLayout params and the cast and gravity below work.
            tagView = (TextView) LayoutInflater.from(context).inflate(R.layout.topic_tag_box, this, false);
            tagView.setText(TopicManager.getTopicTitle(context, topic));
            setInitialScale();
            LayoutParams layoutParams = (LayoutParams) tagView.getLayoutParams();
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            addView(tagView, layoutParams);
        }

        private void setInitialScale() {
            // The image and the tag both start out enlarged and shrink to their normal size.
            imageView.setScaleX(1.75f);
            imageView.setScaleY(1.75f);
            tagView.setScaleX(1.5f);
            tagView.setScaleY(1.5f);
        }

        public void fadeIn(int duration) {
            // Starts from fully transparent whatever the current alpha is.
            setAlpha(0.0f);
            animate().setDuration(duration).alpha(1.0f);
        }

        /**
         * Resets the enlarged scale, then shrinks to 1. The title finishes in half the image's
         * time. accelerate chooses ease in and out over deceleration alone.
         */
        public void animateIn(int duration, boolean accelerate) {
            final BaseInterpolator interpolator;
            if (accelerate) {
                interpolator = new AccelerateDecelerateInterpolator();
            } else {
                interpolator = new DecelerateInterpolator();
            }
            setInitialScale();
            // animate() returns the view's single ViewPropertyAnimator, so the X and Y scaling run
            // together.
            imageView.animate().setInterpolator(interpolator).setDuration(duration).scaleX(1.0f);
            imageView.animate().setInterpolator(interpolator).setDuration(duration).scaleY(1.0f);
            tagView.animate().setInterpolator(interpolator).setDuration(duration / 2).scaleX(1.0f);
            tagView.animate().setInterpolator(interpolator).setDuration(duration / 2).scaleY(1.0f);
        }

    }
}
