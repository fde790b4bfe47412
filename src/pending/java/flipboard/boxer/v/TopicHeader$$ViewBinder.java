package flipboard.boxer.v;

import butterknife.ButterKnife;

import flipboard.boxer.app.R;

public class TopicHeader$$ViewBinder<T extends TopicHeader> implements ButterKnife.ViewBinder<T> {

    /**
     * All four header views are required. topicDivider is stored as a plain View, so its lookup
     * needs no cast.
     */
    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        target.topicTitle = finder.castView(finder.findRequiredView(source, R.id.topic_title, "field 'topicTitle'"), R.id.topic_title, "field 'topicTitle'");
        target.topicDivider = finder.findRequiredView(source, R.id.topic_divider, "field 'topicDivider'");
        target.arrow = finder.castView(finder.findRequiredView(source, R.id.arrow, "field 'arrow'"), R.id.arrow, "field 'arrow'");
        target.settings = finder.castView(finder.findRequiredView(source, R.id.settings, "field 'settings'"), R.id.settings, "field 'settings'");
    }

    /**
     * Clears every view reference TopicHeader holds.
     */
    @Override
    public void unbind(T target) {
        target.topicTitle = null;
        target.topicDivider = null;
        target.arrow = null;
        target.settings = null;
    }
}
