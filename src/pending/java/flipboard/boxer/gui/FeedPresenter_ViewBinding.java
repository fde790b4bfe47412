/*
 * Connects a feed presenter to its container, list, empty state and network error views, and wires
 * the error dialog's positive button to the presenter's retry method. The button is kept in a
 * field of this binding so that unbind can detach its listener. unbind clears the presenter fields
 * first, then removes the listener and drops the button.
 */
package flipboard.boxer.gui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import flipboard.boxer.app.R;

public class FeedPresenter_ViewBinding implements Unbinder {
  private FeedPresenter target;

  private View positiveButton;

  public FeedPresenter_ViewBinding(final FeedPresenter target, View source) {
    this.target = target;

    target.feedContainer = Utils.b(source, R.id.feed_container, "field 'feedContainer'", ViewGroup.class);
    target.feedListView = Utils.b(source, R.id.list, "field 'feedListView'", NoInterceptStickyListHeadersListView.class);
    target.emptyView = Utils.findRequiredView(source, R.id.empty_view, "field 'emptyView'");
    target.emptySpinner = Utils.b(source, R.id.empty_spinner, "field 'emptySpinner'", ProgressBar.class);
    target.networkErrorDialog = Utils.findRequiredView(source, R.id.networkErrorDialog, "field 'networkErrorDialog'");
    // The quoted text names the retry method, so a missing button id reports which binding needed
    // it.
    positiveButton = Utils.findRequiredView(source, R.id.positiveButton, "method 'retry'");
    // The debouncing listener drops a click that arrives before an earlier one has finished being
    // handled, so rapid taps do not pile up retry calls.
    positiveButton.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View p0) {
        target.retry();
      }
    });
  }

  @Override
  public final void unbind() {
    FeedPresenter target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;
    target.feedContainer = null;
    target.feedListView = null;
    target.emptyView = null;
    target.emptySpinner = null;
    target.networkErrorDialog = null;

    // Detaching the listener releases the anonymous handler, which holds the presenter through the
    // captured target.
    positiveButton.setOnClickListener(null);
    positiveButton = null;
  }
}
