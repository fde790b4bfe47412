package flipboard.boxer.gui;

import android.view.View;

import butterknife.Unbinder;

/**
 * A second unbind throws IllegalStateException. After unbinding, the holder's view fields are null
 * and the holder must not be bound to again.
 */
public class FeedAdapter$AdPositionDelegate$AdViewHolder_ViewBinding implements Unbinder {
    private FeedAdapter$AdPositionDelegate$AdViewHolder target;

    public FeedAdapter$AdPositionDelegate$AdViewHolder_ViewBinding(FeedAdapter$AdPositionDelegate$AdViewHolder t, View source) {
        this.target = t;
        new FeedAdapter$AdPositionDelegate$AdViewHolder$$ViewBinder<>().bind(t, source);
    }

    @Override // butterknife.Unbinder
    public final void unbind() {
        if (this.target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            clearBindings(this.target);
            this.target = null;
        }
    }

    /**
     * Must null every field set in the binder's bind.
     */
    protected void clearBindings(FeedAdapter$AdPositionDelegate$AdViewHolder t) {
        t.promotionTv = null;
        t.titleTv = null;
        t.contentTv = null;
        t.clickButton = null;
        t.imageView = null;
        t.topDivider = null;
        t.bottomDivider = null;
    }
}
