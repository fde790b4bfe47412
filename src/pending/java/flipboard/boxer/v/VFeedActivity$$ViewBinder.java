package flipboard.boxer.v;

import android.view.View;

import butterknife.ButterKnife;

import flipboard.boxer.app.R;

/**
 * Binds introView and flipView. Both ids are required in the layout, and unbind clears them.
 */
public class VFeedActivity$$ViewBinder<T extends VFeedActivity> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.intro, "field 'introView'");
        target.introView = finder.castView(view, R.id.intro, "field 'introView'");
        view = finder.findRequiredView(source, R.id.flip, "field 'flipView'");
        target.flipView = finder.castView(view, R.id.flip, "field 'flipView'");
    }

    @Override public void unbind(T target) {
        target.introView = null;
        target.flipView = null;
    }
}
