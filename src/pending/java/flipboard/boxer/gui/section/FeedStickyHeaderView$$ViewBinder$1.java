/*
 * Click handler for the title view; ButterKnife's debouncing base class decides when doClick runs,
 * and this forwards to the header's onTitleClick.
 */
package flipboard.boxer.gui.section;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

class FeedStickyHeaderView$$ViewBinder$1 extends DebouncingOnClickListener {
  final FeedStickyHeaderView$$ViewBinder binder;
  final FeedStickyHeaderView target;

  FeedStickyHeaderView$$ViewBinder$1(FeedStickyHeaderView$$ViewBinder binder, FeedStickyHeaderView target) {
    this.binder = binder;
    this.target = target;
  }

  @Override
  public void doClick(View view) {
    this.target.onTitleClick();
  }
}
