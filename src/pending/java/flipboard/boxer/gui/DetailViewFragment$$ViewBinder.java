/*
 * Butter Knife binder for DetailViewFragment. It finds the loading overlay, loading header,
 * progress indicator and fixed header in the source view and assigns them to the fragment's
 * fields. findRequiredView fails when an id is absent. The unbinder, created before the lookups,
 * later nulls the same four fields.
 */
package flipboard.boxer.gui;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.boxer.app.R;

public class DetailViewFragment$$ViewBinder<T extends DetailViewFragment> implements ViewBinder<T> {

    @Override
    public Unbinder bind(Finder finder, T target, Object source) {
        DetailViewFragment$$ViewBinder$InnerUnbinder<T> unbinder = this.createUnbinder(target);
        target.loading = (View) finder.findRequiredView(source, R.id.loading, "field \'loading\'");
        target.loadingHeader = (View) finder.findRequiredView(source, R.id.loading_header, "field \'loadingHeader\'");
        target.loadingHeaderProgressIndicator = (View) finder.findRequiredView(source, R.id.progress, "field \'loadingHeaderProgressIndicator\'");
        target.fixedHeader = (View) finder.findRequiredView(source, R.id.fixed_header, "field \'fixedHeader\'");

        return unbinder;
    }

    /**
     * A protected factory for the unbinder, so a subclass can supply one that clears more fields.
     */
    protected DetailViewFragment$$ViewBinder$InnerUnbinder<T> createUnbinder(T target) {
        return new DetailViewFragment$$ViewBinder$InnerUnbinder<>(target);
    }
}
