/*
 * Fills a PageView's topic header and item slot fields from its inflated children. The header and
 * first slot are required. Slots 2 and 3 are optional, so a null slot field tells PageView how
 * many items its layout holds.
 */
package flipboard.boxer.v;

import android.view.View;

import butterknife.internal.Utils;

import android.view.ViewGroup;

import flipboard.boxer.app.R;

public class PageView$$ViewBinder<T extends PageView> {

    public void bind(T target, View source) {
        target.topicHeader = Utils.findRequiredViewAsType(source, R.id.topic_header, "field 'topicHeader'", TopicHeader.class);
        target.itemViewSpace1 = Utils.findRequiredViewAsType(source, R.id.item_space_1, "field 'itemViewSpace1'", ViewGroup.class);
        target.itemViewSpace2 = Utils.findOptionalViewAsType(source, R.id.item_space_2, "field 'itemViewSpace2'", ViewGroup.class);
        target.itemViewSpace3 = Utils.findOptionalViewAsType(source, R.id.item_space_3, "field 'itemViewSpace3'", ViewGroup.class);
    }

    public void unbind(T target) {
        target.topicHeader = null;
        target.itemViewSpace1 = null;
        target.itemViewSpace2 = null;
        target.itemViewSpace3 = null;
    }
}
