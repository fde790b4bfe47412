/*
 * Bus event carrying one subtopic's new checked state, so other headers can update their chip with
 * that id.
 */
package flipboard.boxer.gui.section;

class FeedStickyHeaderView$OnSubtopicStateChangedEvent extends FeedStickyHeaderView$RecordableEvent {
  String topic;
  String subtopicId;
  boolean checked;

  public FeedStickyHeaderView$OnSubtopicStateChangedEvent(String topic, String subtopic, boolean checked) {
    this.topic = topic;
    this.checked = checked;
    this.subtopicId = subtopic;
  }
}
