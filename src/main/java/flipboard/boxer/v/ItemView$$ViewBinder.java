/*
 * Copies the child views that an ItemView layout inflated into that ItemView's fields, looking
 * each one up by resource id inside the given source view. Only the title is looked up as
 * required. The other four fields stay null when a layout lacks their id, which is why
 * ItemView.bindItem checks each one before use. unbind sets all five fields back to null.
 */
package flipboard.boxer.v;

import android.view.View;

import butterknife.internal.Utils;

import android.widget.TextView;
import flipboard.boxer.gui.TopicTag;
import flipboard.boxer.gui.image.FadingNetworkImageView;

import flipboard.boxer.app.R;

public class ItemView$$ViewBinder<T extends ItemView> {

    public void bind(T target, View source) {
        target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
        // An optional lookup that finds no view leaves the field null rather than failing, so one
        // binder serves every item layout variant.
        target.excerpt = Utils.findOptionalViewAsType(source, R.id.excerpt, "field 'excerpt'", TextView.class);
        target.image = Utils.findOptionalViewAsType(source, R.id.image, "field 'image'", FadingNetworkImageView.class);
        target.topicTag = Utils.findOptionalViewAsType(source, R.id.topic_tag, "field 'topicTag'", TopicTag.class);
        target.attributionView = Utils.findOptionalViewAsType(source, R.id.attribution, "field 'attributionView'", VAttributionView.class);
    }

    public void unbind(T target) {
        target.title = null;
        target.excerpt = null;
        target.image = null;
        target.topicTag = null;
        target.attributionView = null;
    }
}
