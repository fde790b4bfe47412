package flipboard.boxer.v;

import android.view.View;

/**
 * The header's arrow: switches the header between collapsed and expanded.
 */
class ArrowClickListener implements View.OnClickListener {
    private final TopicHeader header;
    private final boolean isCollapsed;

    ArrowClickListener(TopicHeader header, boolean isCollapsed) {
        this.header = header;
        this.isCollapsed = isCollapsed;
    }

    @Override
    public void onClick(View v) {
        header.bindTopic(header.topic, header.onDark, !isCollapsed);
    }
}
