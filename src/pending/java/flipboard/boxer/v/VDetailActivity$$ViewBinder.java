package flipboard.boxer.v;

import android.view.View;

import butterknife.ButterKnife;

import flipboard.boxer.app.R;

/**
 * Binds the five VDetailActivity views. Every id is required, so a layout missing any of them
 * fails in bind. unbind drops all five references.
 */
public class VDetailActivity$$ViewBinder<T extends VDetailActivity> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.flip_mag, "field 'articleView'");
        target.articleView = finder.castView(view, R.id.flip_mag, "field 'articleView'");
        view = finder.findRequiredView(source, R.id.loading, "field 'loading'");
        target.loading = view;
        view = finder.findRequiredView(source, R.id.loading_header, "field 'loadingHeader'");
        target.loadingHeader = view;
        view = finder.findRequiredView(source, R.id.progress, "field 'loadingHeaderProgressIndicator'");
        target.loadingHeaderProgressIndicator = view;
        view = finder.findRequiredView(source, R.id.fixed_header, "field 'fixedHeader'");
        target.fixedHeader = view;
    }

    @Override public void unbind(T target) {
        target.articleView = null;
        target.loading = null;
        target.loadingHeader = null;
        target.loadingHeaderProgressIndicator = null;
        target.fixedHeader = null;
    }
}
