package flipboard.boxer.v;

import butterknife.ButterKnife;

import flipboard.boxer.app.R;

public class ItemView$$ViewBinder<T extends ItemView> implements ButterKnife.ViewBinder<T> {

    /**
     * Title, publisher, timestamp and read-state style lookups aside, this fills ItemView's
     * fields. A missing title view throws. Missing optional views leave their fields null.
     */
    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        target.title = finder.castView(finder.findRequiredView(source, R.id.title, "field 'title'"), R.id.title, "field 'title'");
        target.excerpt = finder.castView(finder.findOptionalView(source, R.id.excerpt, null), R.id.excerpt, "field 'excerpt'");
        target.image = finder.castView(finder.findOptionalView(source, R.id.image, null), R.id.image, "field 'image'");
        target.topicTag = finder.castView(finder.findOptionalView(source, R.id.topic_tag, null), R.id.topic_tag, "field 'topicTag'");
        target.attributionView = finder.castView(finder.findOptionalView(source, R.id.attribution, null), R.id.attribution, "field 'attributionView'");
    }

    /**
     * Clears every view reference so an unbound ItemView holds none.
     */
    @Override
    public void unbind(T target) {
        target.title = null;
        target.excerpt = null;
        target.image = null;
        target.topicTag = null;
        target.attributionView = null;
    }
}
