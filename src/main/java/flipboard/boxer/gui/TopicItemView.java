/*
 * Draws one selectable topic tile and turns a short tap into a checked or unchecked toggle.
 * onFinishInflate must run before setTopic or applyChecked, since both use the child views it
 * looks up, and setTopic must precede applyChecked, which reads topic and topicTitle for colors
 * and accessibility text. applyChecked has four paths, animated or instant for each state, and
 * only the animated ones, reached through toggle, notify the OnStateChangeListener. Before
 * unticking, the OnUncheckListener may veto, in which case the check box shakes instead.
 */
package flipboard.boxer.gui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import flipboard.boxer.settings.TopicManager;
import flipboard.briefings.app.R;
import flipboard.util.ImageManager;
import messages.AppLogger;

/**
 * TopicItemView represents a topic.
 * <p>
 * Title: Topic title.
 * Image: Topic cover.
 * Color: Topic color for filter image.
 * ColorView: Topic color view(for animation).
 */
public class TopicItemView extends FrameLayout implements Checkable {
    View checkBox;
    ImageView checkIcon;
    ImageView topicImage;
    View topicColorView;
    TextView titleView;

    String topic;
    private String topicTitle;
    private boolean checked;

    /**
     * Touch-down coordinates and a tracking flag, used to tell a tap from a drag.
     */
    private float downX;
    private float downY;
    private int touchSlop;
    private boolean tracking;

    /**
     * Tension 1 gives a milder overshoot than the default-tension instances used for the title
     * scale.
     */
    private Interpolator overshootInterpolator = new OvershootInterpolator(1);
    OnStateChangeListener onStateChangeListener;
    private OnUncheckListener onUncheckListener;

    public TopicItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initTouchSlop(context);
    }

    private void initTouchSlop(Context context) {
        ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
        // Scaled slop is the distance in pixels beyond which a touch counts as a scroll rather
        // than a tap.
        touchSlop = viewConfiguration.getScaledTouchSlop();
    }

    private void applyChecked(boolean checked, boolean animated) {
        // Stored before the listener call, so isChecked already reports the new state inside it.
        this.checked = checked;

        // In this code only toggle passes true, so setChecked during binding never reports a
        // change.
        if (animated && onStateChangeListener != null) {
            onStateChangeListener.onStateChanged(checked);
        }
        if (checked) {
            if (animated) { // switch to checked from unchecked
                // check icon
                checkIcon.setAlpha(0f);
                // The icon starts invisible at four times its size and shrinks to normal while
                // fading in over 300 ms.
                checkIcon.setScaleX(4f);
                checkIcon.setScaleY(4f);
                checkIcon.animate().setDuration(300).setInterpolator(overshootInterpolator).scaleX(1f).scaleY(1f).alpha(1f);

                /// color view
                topicImage.setColorFilter(0);
                topicColorView.setVisibility(View.VISIBLE);
                topicColorView.setScaleX(1f);
                topicColorView.setScaleY(1f);
                // Grows the color view to cover the tile: scaleX is screen width divided by view
                // width in whole pixels plus one, so 1080 / 100 = 10 gives 11, and scaleY is 10.
                topicColorView.animate()
                        .setInterpolator(overshootInterpolator)
                        .setDuration(200)
                        .alpha(TopicManager.getTopicAlpha(topic))
                        .scaleX((getResources().getDisplayMetrics().widthPixels / topicColorView.getWidth()) + 1)
                        .scaleY(10)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                // After growing, the color view hides and its color moves into the
                                // image filter, matching the instant checked state below.
                                topicColorView.setVisibility(View.INVISIBLE);
                                int mainColor = TopicManager.getTopicColor(getContext(), topic);
                                // The alpha is the topic's 0 to 1 alpha times 255, truncated, so
                                // 0.6 gives 153, over the main color's red, green and blue.
                                int filterColor = Color.argb((int) (TopicManager.getTopicAlpha(topic) * 255), Color.red(mainColor), Color.green(mainColor), Color.blue(mainColor));
                                topicImage.setColorFilter(filterColor);
                            }
                        });

                //title background alpha change
                ObjectAnimator titleAlphaAnimation = ObjectAnimator.ofInt(titleView.getBackground(), "alpha", 255);
                titleAlphaAnimation.setDuration(200);
                titleAlphaAnimation.start();

                //title scale animation
                ObjectAnimator xAnimation = ObjectAnimator.ofFloat(titleView, View.SCALE_X, 1f, 1.2f, 1f);
                ObjectAnimator yAnimation = ObjectAnimator.ofFloat(titleView, View.SCALE_Y, 1f, 1.2f, 1f);
                xAnimation.setInterpolator(new OvershootInterpolator());
                yAnimation.setInterpolator(new OvershootInterpolator());
                xAnimation.setDuration(200);
                yAnimation.setDuration(200);

                xAnimation.start();
                yAnimation.start();

                // Accessibility text now offers to deselect this topic, since it is selected.
                setContentDescription(getResources().getString(R.string.deselect_interest, topicTitle));
            } else {    //init checked
                // Instant checked state for binding: no listener call and no animation, with each
                // property set straight to its end value.
                topicColorView.setVisibility(View.INVISIBLE);

                titleView.getBackground().setAlpha(255);

                int mainColor = TopicManager.getTopicColor(getContext(), topic);
                int filterColor = Color.argb((int) (TopicManager.getTopicAlpha(topic) * 255), Color.red(mainColor), Color.green(mainColor), Color.blue(mainColor));
                topicImage.setColorFilter(filterColor);

                checkIcon.setAlpha(1f);
                checkIcon.setScaleX(1f);
                checkIcon.setScaleY(1f);

                setContentDescription(getResources().getString(R.string.deselect_interest, topicTitle));
            }
        } else {    //unchecked
            if (animated) {
                // check icon
                checkIcon.setAlpha(1f);
                checkIcon.setScaleX(1f);
                checkIcon.setScaleY(1f);
                checkIcon.animate().setInterpolator(overshootInterpolator).scaleX(0.5f).scaleY(0.5f).alpha(0f);

                //color view
                topicColorView.setVisibility(View.VISIBLE);

                // Reverses the checked animation: the color view starts at the covering scale,
                // using the same width formula, and shrinks back to normal size at full opacity.
                topicColorView.setScaleX((getResources().getDisplayMetrics().widthPixels / topicColorView.getWidth()) + 1);
                topicColorView.setScaleY(10);
                topicColorView.animate().setInterpolator(overshootInterpolator).setDuration(200).alpha(1).scaleX(1).scaleY(1).withEndAction(null);

                //title background alpha change
                ObjectAnimator titleAlphaAnimation = ObjectAnimator.ofInt(titleView.getBackground(), "alpha", 0);
                titleAlphaAnimation.setDuration(300);
                titleAlphaAnimation.start();

                // topic image
                topicImage.setColorFilter(0);

                setContentDescription(getResources().getString(R.string.select_interest, topicTitle));
            } else {
                // Mirrors the end values of the animated unchecked path, so a freshly bound row
                // looks like one the user just unticked.
                topicColorView.setScaleX(1);
                topicColorView.setScaleY(1);
                topicColorView.setVisibility(View.VISIBLE);
                topicColorView.setAlpha(1f);
                titleView.getBackground().setAlpha(0);
                topicImage.setColorFilter(0);
                checkIcon.setAlpha(0f);
                setContentDescription(getResources().getString(R.string.select_interest, topicTitle));
            }
        }
    }

    private void handleTap() {
        // The veto is asked only when the tile is checked; an unchecked tile always toggles on.
        if (checked && onUncheckListener != null && onUncheckListener.cannotUncheck()) {
            shakeCheckBox();
        } else {
            toggle();
        }
    }

    public void shakeCheckBox() {
        // Squeezes the check box to 70% and back over 300 ms as feedback for a refused untick.
        ObjectAnimator xAnimation = ObjectAnimator.ofFloat(checkBox, View.SCALE_X, 1.0f, 0.7f, 1.0f);
        ObjectAnimator yAnimation = ObjectAnimator.ofFloat(checkBox, View.SCALE_Y, 1.0f, 0.7f, 1.0f);
        xAnimation.setDuration(300);
        yAnimation.setDuration(300);
        xAnimation.setInterpolator(overshootInterpolator);
        yAnimation.setInterpolator(overshootInterpolator);
        xAnimation.start();
        yAnimation.start();

        // The message is formatted with 1, matching the one topic that must stay selected.
        AppLogger.log(getContext(), getContext().getString(R.string.topic_picker_cant_unselect, 1));
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        topicImage = (ImageView) findViewById(R.id.topic_image);
        topicColorView = findViewById(R.id.topic_color);
        titleView = (TextView) findViewById(R.id.title);
        checkIcon = (ImageView) findViewById(R.id.check);
        checkBox = findViewById(R.id.check_box);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            // Returning true on down is needed to receive the following move and up events.
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                tracking = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (tracking) {
                    // Moving further than touchSlop on either axis ends tracking and returns
                    // false, so a drag started on the tile never toggles it.
                    if ((Math.abs(downX - event.getX()) > touchSlop) || (Math.abs(downY - event.getY()) > touchSlop)) {
                        tracking = false;
                        return false;
                    } else {
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (tracking) {
                    tracking = false;
                    // A release while still tracking counts as a tap; tracking is cleared first so
                    // one gesture toggles at most once.
                    handleTap();
                    return false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (tracking) {
                    tracking = false;
                    return false;
                }
                break;
        }
        // Untracked events fall through to FrameLayout's default handling.
        return super.onTouchEvent(event);
    }

    @Override
    public void setChecked(boolean checked) {
        applyChecked(checked, false);
    }

    public void setOnStateChangeListener(OnStateChangeListener onStateChangeListener) {
        this.onStateChangeListener = onStateChangeListener;
    }

    public void setOnUncheckListener(OnUncheckListener onUncheckListener) {
        this.onUncheckListener = onUncheckListener;
    }

    /**
     * Set topic name.
     *
     * @param topic Topic name.
     */
    public void setTopic(String topic) {
        this.topic = topic;
        // The title is kept for the accessibility strings that applyChecked builds.
        this.topicTitle = TopicManager.getTopicTitle(getContext(), topic);
        topicColorView.setBackgroundColor(TopicManager.getTopicColor(getContext(), topic));
        titleView.setText(topicTitle);
    }

    /**
     * Set topic image url.
     *
     * @param topicImageUrl url of cover image.
     */
    public void setTopicImage(String topicImageUrl) {
        ImageManager.createRequestBuilder(getContext()).placeholderResource(R.color.gray_medium).withUrl(topicImageUrl).intoImageView(topicImage);
    }

    @Override
    public void toggle() {
        applyChecked(!checked, true);
    }

    public interface OnStateChangeListener {
        void onStateChanged(boolean checked);
    }

    public interface OnUncheckListener {
        /**
         * Returning true keeps a checked tile checked and makes it shake instead.
         */
        boolean cannotUncheck();
    }
}
