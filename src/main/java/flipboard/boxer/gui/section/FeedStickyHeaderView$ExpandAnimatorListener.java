/*
 * When the header's expand animation ends, sets the view's expanded flag from whether
 * expandFraction reached 0 and saves that topic's header state. Android also calls onAnimationEnd
 * after a cancel, so a cancelled run is recorded the same way.
 */
package flipboard.boxer.gui.section;

import android.animation.Animator;

class FeedStickyHeaderView$ExpandAnimatorListener implements Animator.AnimatorListener {
  final FeedStickyHeaderView view;

  FeedStickyHeaderView$ExpandAnimatorListener(FeedStickyHeaderView view) {
    this.view = view;
  }

  @Override
  public void onAnimationCancel(Animator animator) {
  }

  @Override
  public void onAnimationEnd(Animator animator) {
    if (this.view.expandFraction == 0f) {
      this.view.expanded = false;
    } else {
      this.view.expanded = true;
    }
    this.view.saveHeaderState();
  }

  @Override
  public void onAnimationRepeat(Animator animator) {
  }

  @Override
  public void onAnimationStart(Animator animator) {
  }
}
