/*
 * A topic header that inflates its own title, divider, arrow and settings views, then restyles
 * them on each bindTopic. onDark selects white or dark text and icons. isCollapsed selects the
 * arrow icon and is passed to the arrow's click listener. bindTopic stores the topic and onDark on
 * the header before the listeners are made, so the listeners can read them from the header they
 * are given. bindTopic must follow inflation, because the four fields are null until then.
 */
package flipboard.boxer.v;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.boxer.app.R;
import flipboard.boxer.model.Topic;
import flipboard.boxer.settings.TopicManager;

/**
 * Header showing a topic's title with an expand/collapse arrow and a settings button.
 */
public class TopicHeader extends FrameLayout {

    @BindView(R.id.topic_title) TextView topicTitle;
    @BindView(R.id.topic_divider) View topicDivider;
    @BindView(R.id.arrow) ImageView arrow;
    @BindView(R.id.settings) ImageView settings;

    /** The topic and styling last bound, which the arrow binds again. */
    Topic topic;
    /**
     * Set only by bindTopic; read together with topic when the arrow binds again.
     */
    boolean onDark;

    public TopicHeader(Context context) {
        super(context);
    }

    public TopicHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TopicHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TopicHeader(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        // The children are added into this view, and the binder then runs on them; reversing the
        // two steps would find nothing to bind.
        inflate(getContext(), R.layout.v_topic_header, this);
        new TopicHeader$$ViewBinder<TopicHeader>().bind(this, this);
    }

    public void bindTopic(final Topic topic, final boolean onDark, final boolean isCollapsed) {
        this.topic = topic;
        this.onDark = onDark;
        // The shown title is looked up from the topic id through TopicManager and is not read from
        // the topic itself.
        topicTitle.setText(TopicManager.getTopicTitle(getContext(), topic.id));

        // Apply styling
        if (onDark) {
            topicTitle.setTextColor(getResources().getColor(R.color.text_white));
            topicDivider.setBackgroundColor(getResources().getColor(R.color.text_white_translucent));
            // isCollapsed picks the collapse or expand arrow in the matching white or black set.
            arrow.setImageResource(isCollapsed ? R.drawable.arrow_collapse_white : R.drawable.arrow_expand_white);
            settings.setImageResource(R.drawable.ic_overflow);
        } else {
            topicTitle.setTextColor(getResources().getColor(R.color.text_black));
            topicDivider.setBackgroundColor(getResources().getColor(R.color.line_light));
            arrow.setImageResource(isCollapsed ? R.drawable.arrow_collapse_black : R.drawable.arrow_expand_black);
            settings.setImageResource(R.drawable.ic_overflow_dark);
        }

        // Both listeners are created again on each bind, replacing the previous ones, so a reused
        // header never acts on an old topic or an old collapsed state.
        arrow.setOnClickListener(new ArrowClickListener(this, isCollapsed));
        settings.setOnClickListener(new SettingsClickListener(this));
    }
}
