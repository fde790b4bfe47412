/*
 * Binds a feed fragment's container, list, empty-state views and network error dialog from its
 * layout, and wires the dialog's positive button to the fragment's retry. Unbind nulls those
 * fields and detaches the click listener, and throws if it is called twice.
 */
package flipboard.boxer.gui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import flipboard.boxer.app.R;

public class FeedFragment_ViewBinding implements Unbinder {
    private FeedFragment target;
    /**
     * Kept here because the fragment has no field for this button, yet unbind must reach it to
     * remove the listener.
     */
    private View positiveButton;

    public FeedFragment_ViewBinding(final FeedFragment target, View source) {
        this.target = target;

        target.feedContainer = Utils.findRequiredViewAsType(source, R.id.feed_container, "field 'feedContainer'", ViewGroup.class);
        // The lookup throws if the view under this id is not the sticky-headers list type.
        target.feedListView = Utils.findRequiredViewAsType(source, R.id.list, "field 'feedListView'", NoInterceptStickyListHeadersListView.class);
        target.emptyView = Utils.findRequiredView(source, R.id.empty_view, "field 'emptyView'");
        target.emptySpinner = Utils.findRequiredViewAsType(source, R.id.empty_spinner, "field 'emptySpinner'", ProgressBar.class);
        target.networkErrorDialog = Utils.findRequiredView(source, R.id.networkErrorDialog, "field 'networkErrorDialog'");
        View view;
        view = Utils.findRequiredView(source, R.id.positiveButton, "method 'retry'");
        positiveButton = view;
        // The debouncing listener drops a click that comes right after another, so quick repeated
        // taps do not call retry repeatedly.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.retry();
            }
        });
    }

    @Override
    public void unbind() {
        FeedFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.feedContainer = null;
        target.feedListView = null;
        target.emptyView = null;
        target.emptySpinner = null;
        target.networkErrorDialog = null;

        // Removing the listener drops the anonymous class's reference to the fragment.
        positiveButton.setOnClickListener(null);
        positiveButton = null;
    }
}
