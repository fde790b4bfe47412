/*
 * Click handler for the overflow view; ButterKnife's debouncing base class decides when doClick
 * runs, and this forwards to onCoverOverFlowClick, which calls CoverView.openProfile.
 */
package flipboard.boxer.gui.section;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

class FeedStickyHeaderView$$ViewBinder$3 extends DebouncingOnClickListener {
  final FeedStickyHeaderView$$ViewBinder binder;
  final FeedStickyHeaderView target;

  FeedStickyHeaderView$$ViewBinder$3(FeedStickyHeaderView$$ViewBinder binder, FeedStickyHeaderView target) {
    this.binder = binder;
    this.target = target;
  }

  @Override
  public void doClick(View view) {
    this.target.onCoverOverFlowClick();
  }
}
