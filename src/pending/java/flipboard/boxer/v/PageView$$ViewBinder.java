package flipboard.boxer.v;

import butterknife.ButterKnife;

import flipboard.boxer.app.R;

public class PageView$$ViewBinder<T extends PageView> implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        // A missing header or first item space throws. Spaces 2 and 3 may be absent and are then
        // left null, which PageView checks for.
        target.topicHeader = finder.castView(finder.findRequiredView(source, R.id.topic_header, "field 'topicHeader'"), R.id.topic_header, "field 'topicHeader'");
        target.itemViewSpace1 = finder.castView(finder.findRequiredView(source, R.id.item_space_1, "field 'itemViewSpace1'"), R.id.item_space_1, "field 'itemViewSpace1'");
        target.itemViewSpace2 = finder.castView(finder.findOptionalView(source, R.id.item_space_2, null), R.id.item_space_2, "field 'itemViewSpace2'");
        target.itemViewSpace3 = finder.castView(finder.findOptionalView(source, R.id.item_space_3, null), R.id.item_space_3, "field 'itemViewSpace3'");
    }

    /**
     * Nulls every reference PageView bound, so a cleared PageView keeps no child views alive.
     */
    @Override
    public void unbind(T target) {
        target.topicHeader = null;
        target.itemViewSpace1 = null;
        target.itemViewSpace2 = null;
        target.itemViewSpace3 = null;
    }
}
