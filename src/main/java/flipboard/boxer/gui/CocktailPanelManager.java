package flipboard.boxer.gui;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import edgepanel.EdgePanel;
import flipboard.boxer.settings.TopicManager;

/**
 * The older feed's topic strip in the device's edge panel: a tap on a topic scrolls the feed to that topic's briefing,
 * and scrolling the feed selects the topic shown.
 */
public class CocktailPanelManager extends ScrollSynchronizer.SyncedScroller<String> {
    public enum State { HIDE, TOPICS }

    private final Activity activity;
    private EdgePanel panel;
    private AdapterLinearLayout topicStrip;
    private CocktailAdapter adapter;
    private State state = State.HIDE;

    public CocktailPanelManager(Activity activity) {
        this.activity = activity;
    }

    /** Puts the topic strip in the edge panel; false when the device has no edge panel. */
    public boolean attachPanel() {
        topicStrip = new AdapterLinearLayout(activity);
        topicStrip.setOrientation(LinearLayout.VERTICAL);
        panel = EdgePanel.attach(activity, topicStrip);
        if (panel == null) {
            topicStrip = null;
            return false;
        }
        adapter = new CocktailAdapter(activity, TopicManager.getInstance().getSortedPickedTopics());
        adapter.setTopicClickListener(new CocktailAdapter.OnCocktailTopicClickListener() {
            @Override
            public boolean onTopicClick(String topic, View view, int index) {
                return propagateFrom(topic);
            }
        });
        topicStrip.setAdapter(adapter);
        ScrollSynchronizer.defaultInstance.addScroller(this);
        return true;
    }

    public void setState(State state) {
        this.state = state;
        if (panel != null) {
            panel.setContentVisible(state == State.TOPICS);
        }
    }

    public State getState() {
        return state;
    }

    public void unsubscribe() {
        if (panel != null) {
            ScrollSynchronizer.defaultInstance.removeScroller(this);
            panel.detach();
            panel = null;
        }
    }

    @Override
    protected boolean onScrollRequest(String position) {
        return false;
    }

    @Override
    protected String getScrollPosition() {
        return adapter != null ? adapter.getSelectedTopic() : null;
    }

    /** The feed shows another topic: it becomes the strip's selected one. */
    @Override
    protected void setScrollPosition(String topic) {
        int index = adapter != null ? adapter.indexOfTopic(topic) : -1;
        if (index >= 0 && index < topicStrip.getChildCount()) {
            adapter.selectTopic(topicStrip, topicStrip.getChildAt(index), index, topic);
        }
    }
}
