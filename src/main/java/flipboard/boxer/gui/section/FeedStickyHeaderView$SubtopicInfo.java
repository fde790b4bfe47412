/*
 * Holds one subtopic chip: its bounds, text and icon positions relative to the chip area, its
 * checked flag and a short scale pulse. The header fills id, name and checked, onMeasure fills the
 * coordinates, and dispatchDraw reads them together with scale. A tap calls toggle, which flips
 * the flag through setChecked and replays the pulse.
 */
package flipboard.boxer.gui.section;

import android.animation.ObjectAnimator;
import android.support.annotation.Keep;
import android.util.Property;

import flipboard.boxer.BoxerApplication;
import flipboard.boxer.settings.TopicManager;

class FeedStickyHeaderView$SubtopicInfo {
  /**
   * Holds the chip width until onMeasure's row pass adds the row offset to it.
   */
  int left;
  int top;
  int right;
  int bottom;
  int textX;
  int textY;
  int iconX;
  int iconY;
  String name;
  String id;
  boolean checked;
  /**
   * Draw scale around the chip center; 1 means dispatchDraw applies no transform.
   */
  float scale;
  ObjectAnimator animator;
  final FeedStickyHeaderView headerView;

  FeedStickyHeaderView$SubtopicInfo(FeedStickyHeaderView headerView) {
    this.headerView = headerView;
    this.scale = 1f;
    // Pulses scale from 1.2 to 1.0 over 200 ms via setAnimatorFraction, called through a
    // Property so no name-based lookup is needed.
    this.animator = ObjectAnimator.ofFloat(this, new Property<FeedStickyHeaderView$SubtopicInfo, Float>(Float.class, "animatorFraction") {
      @Override
      public Float get(FeedStickyHeaderView$SubtopicInfo info) {
        return info.scale;
      }

      @Override
      public void set(FeedStickyHeaderView$SubtopicInfo info, Float value) {
        info.setAnimatorFraction(value);
      }
    }, new float[]{1.2f, 1.0f}).setDuration(200);
  }

  @Keep
  private void setAnimatorFraction(float scale) {
    this.scale = scale;
    this.headerView.invalidate();
  }

  /**
   * Persists the state, records the net toggle in the header, notifies its listener, then posts a
   * bus event marked with the header so that header skips its own post.
   */
  void setChecked(boolean checked) {
    this.checked = checked;
    TopicManager.getInstance().setSubtopicState(this.headerView.topic, this.id, checked);
    this.headerView.toggleSubtopic(this.id);
    if (this.headerView.onStateChangeListener != null) {
      this.headerView.onStateChangeListener.onSubtopicStateChanged(this.headerView.topic, this.id, checked);
    }
    FeedStickyHeaderView$OnSubtopicStateChangedEvent event = new FeedStickyHeaderView$OnSubtopicStateChangedEvent(this.headerView.topic, this.id, checked);
    event.markRecorded(this.headerView);
    BoxerApplication.instance.bus.post(event);
  }

  void toggle() {
    this.setChecked(!this.checked);
    // Cancelling a running pulse lets start replay it from 1.2.
    if (this.animator.isStarted()) {
      this.animator.cancel();
    }
    this.animator.start();
  }
}
