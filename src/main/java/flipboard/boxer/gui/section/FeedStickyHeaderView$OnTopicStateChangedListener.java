/*
 * Callback for a header's subtopic toggles and fold changes, each reported with its topic id.
 */
package flipboard.boxer.gui.section;

public interface FeedStickyHeaderView$OnTopicStateChangedListener {

	void onSubtopicStateChanged(String topic, String subtopic, boolean checked);

	void onFoldStateChanged(String topic, boolean expanded);
}
