/*
 * Binds a publisher screen's list, name text, loading view, follow and followed views and
 * swipe-refresh layout. Taps on follow, followed and back go to follow, unfollow and goBack on the
 * activity, each through a debouncing listener. Unbind clears the activity's fields, then detaches
 * all three listeners through views kept here, and throws if it has already run.
 */
package flipboard.boxer.gui;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import flipboard.boxer.app.R;

public class PublisherActivity_ViewBinding implements Unbinder {
    private PublisherActivity target;
    /**
     * These are the binding's own references to the clicked views. The back view has no activity
     * field at all, and unbind nulls the activity's follow fields before it removes the listeners.
     */
    private View publisherFollowView;
    private View publisherFollowedView;
    private View publisherBackView;

    public PublisherActivity_ViewBinding(final PublisherActivity target, View source) {
        this.target = target;

        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
        target.publisherNameTextView = Utils.findRequiredViewAsType(source, R.id.publisher_name, "field 'publisherNameTextView'", TextView.class);
        target.loadingView = Utils.findRequiredView(source, R.id.progress, "field 'loadingView'");
        View view;
        // The same view becomes both the activity's publisherFollow field and the target for the
        // follow click.
        view = Utils.findRequiredView(source, R.id.publisher_follow, "field 'publisherFollow' and method 'follow'");
        target.publisherFollow = view;
        publisherFollowView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.follow();
            }
        });
        // This is a separate view from publisherFollow with its own handler, so a tap here calls
        // unfollow rather than follow.
        view = Utils.findRequiredView(source, R.id.publisher_followed, "field 'publisherFollowed' and method 'unfollow'");
        target.publisherFollowed = view;
        publisherFollowedView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.unfollow();
            }
        });
        target.refresh = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'refresh'", SwipeRefreshLayout.class);
        view = Utils.findRequiredView(source, R.id.publisher_back, "method 'goBack'");
        publisherBackView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.goBack();
            }
        });
    }

    @Override
    public void unbind() {
        PublisherActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.recyclerView = null;
        target.publisherNameTextView = null;
        target.loadingView = null;
        target.publisherFollow = null;
        target.publisherFollowed = null;
        target.refresh = null;

        // These three views come from the binding's own fields, since the activity's fields were
        // just set to null.
        publisherFollowView.setOnClickListener(null);
        publisherFollowView = null;
        publisherFollowedView.setOnClickListener(null);
        publisherFollowedView = null;
        publisherBackView.setOnClickListener(null);
        publisherBackView = null;
    }
}
