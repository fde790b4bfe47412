package flipboard.boxer.gui;

import butterknife.Unbinder;

/**
 * A second unbind throws IllegalStateException. After unbinding, the holder's view fields are null
 * and the holder must not be bound to again.
 */
public class FeedAdapter$AdPositionDelegate$AdViewHolder$$ViewBinder$InnerUnbinder<T extends FeedAdapter$AdPositionDelegate$AdViewHolder> implements Unbinder {
    private T target;

    protected FeedAdapter$AdPositionDelegate$AdViewHolder$$ViewBinder$InnerUnbinder(T t) {
        this.target = t;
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
    protected void clearBindings(T t) {
        t.promotionTv = null;
        t.titleTv = null;
        t.contentTv = null;
        t.clickButton = null;
        t.imageView = null;
        t.topDivider = null;
        t.bottomDivider = null;
    }
}
