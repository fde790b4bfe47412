/*
 * Base for bus events: the poster and each receiver mark themselves, so a view can skip an event
 * it already handled.
 */
package flipboard.boxer.gui.section;

import java.util.ArrayList;

// remembers which receivers already handled this event, by hash code
class FeedStickyHeaderView$RecordableEvent {
  ArrayList<Integer> recordedHashes;

  public FeedStickyHeaderView$RecordableEvent() {
    this.recordedHashes = new ArrayList<Integer>();
  }

  public void markRecorded(Object object) {
    this.recordedHashes.add(Integer.valueOf(object.hashCode()));
  }

  /**
   * True when no recorded hash equals this object's hashCode.
   */
  public boolean wasNotRecorded(Object object) {
    int code = object.hashCode();
    return (this.recordedHashes.contains(code)) ? false : true;
  }
}
