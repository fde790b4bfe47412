package flipboard.boxer.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import flipboard.boxer.model.Item;
import flipboard.boxer.settings.TopicManager;

/** An item's topic in its attribution line: the topic's name in the topic's colour. */
public class TopicTag extends TextView {

    public TopicTag(Context context) {
        super(context);
    }

    public TopicTag(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the item's topic, or hides the tag when it is not to be shown or the item has none. */
    public void bind(Item item, boolean showTopic) {
        if (!showTopic || item.topic == null || item.topic.id == null) {
            setVisibility(View.GONE);
            return;
        }
        setText(item.topic.name != null ? item.topic.name : TopicManager.getTopicTitle(getContext(), item.topic.id));
        try {
            setTextColor(TopicManager.getTopicColor(getContext(), item.topic.id));
        } catch (IllegalArgumentException unknownTopic) {
            // a topic without a colour of its own keeps the layout's
        }
        setVisibility(View.VISIBLE);
    }

    public void bindItem(Item item, boolean showTopic) {
        bind(item, showTopic);
    }
}
