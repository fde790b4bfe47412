package flipboard.boxer.v;

import butterknife.ButterKnife;

import flipboard.boxer.app.R;

public class PageWrapper$$ViewBinder<T extends PageWrapper> implements ButterKnife.ViewBinder<T> {

    /**
     * Both page containers are required. A layout missing either throws when bound.
     */
    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        target.leftPage = finder.castView(finder.findRequiredView(source, R.id.left_page, "field 'leftPage'"), R.id.left_page, "field 'leftPage'");
        target.rightPage = finder.castView(finder.findRequiredView(source, R.id.right_page, "field 'rightPage'"), R.id.right_page, "field 'rightPage'");
    }

    /**
     * Drops both container references.
     */
    @Override
    public void unbind(T target) {
        target.leftPage = null;
        target.rightPage = null;
    }
}
