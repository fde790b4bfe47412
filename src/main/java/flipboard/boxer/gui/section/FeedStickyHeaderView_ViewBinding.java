/*
 * Binds a FeedStickyHeaderView's title text, colour strip, fold image and overflow button, and
 * releases them again. The constructor looks up each required view under the source view, stores
 * three of them in the target's fields, and attaches debouncing click listeners that forward to
 * the target's title, fold and overflow handlers. Each clickable view is also kept in a field of
 * its own so that unbind can detach its listener. unbind may run only once per binding, because a
 * second call finds the target already cleared and throws.
 */
package flipboard.boxer.gui.section;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import flipboard.boxer.app.R;

public class FeedStickyHeaderView_ViewBinding implements Unbinder {
    private FeedStickyHeaderView target;

    public FeedStickyHeaderView_ViewBinding(final FeedStickyHeaderView target, View source) {
        this.target = target;
        View view;
        view = Utils.findRequiredView(source, R.id.feed_topic_header_text, "field 'titleTextView' and method 'onTitleClick'");
        target.titleTextView = Utils.castView(view, R.id.feed_topic_header_text, "field 'titleTextView'", TextView.class);
        // Kept separately from the target field so unbind can remove the listener after the
        // target's references are nulled.
        titleView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View p0) {
                target.onTitleClick();
            }
        });
        // The colour strip has no click handler, so no view is retained for it.
        target.topicColor = Utils.findRequiredView(source, R.id.topic_color, "field 'topicColor'");
        view = Utils.findRequiredView(source, R.id.fold_image, "field 'foldImage' and method 'onFoldClick'");
        target.foldImage = Utils.castView(view, R.id.fold_image, "field 'foldImage'", ImageView.class);
        foldView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View p0) {
                target.onFoldClick();
            }
        });
        // The overflow button only gets a click listener; the target has no field for it.
        view = Utils.findRequiredView(source, R.id.feed_topic_header_overflow, "method 'onCoverOverFlowClick'");
        overflowView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View p0) {
                target.onCoverOverFlowClick();
            }
        });
    }

    private View titleView;
    private View foldView;
    private View overflowView;

    @Override
    public final void unbind() {
        FeedStickyHeaderView target = this.target;
        // A null target means unbind already ran, and a second call throws here.
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");
        // The target is cleared before its fields, so a later call fails the check above.
        this.target = null;

        target.titleTextView = null;
        target.topicColor = null;
        target.foldImage = null;

        // Each listener is detached so the views no longer hold the anonymous listeners, which
        // reference the target.
        titleView.setOnClickListener(null);
        titleView = null;
        foldView.setOnClickListener(null);
        foldView = null;
        overflowView.setOnClickListener(null);
        overflowView = null;
    }
}
