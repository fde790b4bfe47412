/*
 * Clears the four views that DetailViewFragment$$ViewBinder bound on the target fragment. unbind
 * works once: it nulls those fields and drops its target, and a second call throws
 * IllegalStateException.
 */
package flipboard.boxer.gui;

import butterknife.Unbinder;

public class DetailViewFragment$$ViewBinder$InnerUnbinder<T extends DetailViewFragment> implements Unbinder {
    private T target;

    protected DetailViewFragment$$ViewBinder$InnerUnbinder(T target) {
        this.target = target;
    }

    @Override
    public final void unbind() {
        if(this.target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.clearViews(this.target);
            this.target = null;
        }
    }

    /**
     * Nulls exactly the four fields that the binder assigns; flipmagView is not among them.
     */
    protected void clearViews(T target) {
        target.loading = null;
        target.loadingHeader = null;
        target.loadingHeaderProgressIndicator = null;
        target.fixedHeader = null;
    }
}
