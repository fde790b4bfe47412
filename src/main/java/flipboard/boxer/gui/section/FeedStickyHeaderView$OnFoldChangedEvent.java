/*
 * Bus event telling other headers of the same topic to fold or unfold to match the poster.
 */
package flipboard.boxer.gui.section;

class FeedStickyHeaderView$OnFoldChangedEvent extends FeedStickyHeaderView$RecordableEvent {
  String topic;
  boolean expanded;

  public FeedStickyHeaderView$OnFoldChangedEvent(String topic, boolean expanded) {
    this.topic = topic;
    this.expanded = expanded;
  }
}
