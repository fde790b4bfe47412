/*
 * Fills TopicHeader's title, divider, arrow and settings fields from its inflated children. All
 * four are required, and the divider is kept as a plain View because only its background color is
 * set.
 */
package flipboard.boxer.v;

import android.view.View;

import butterknife.internal.Utils;

import android.widget.ImageView;
import android.widget.TextView;

import flipboard.boxer.app.R;

public class TopicHeader$$ViewBinder<T extends TopicHeader> {

    public void bind(T target, View source) {
        target.topicTitle = Utils.findRequiredViewAsType(source, R.id.topic_title, "field 'topicTitle'", TextView.class);
        target.topicDivider = Utils.findRequiredView(source, R.id.topic_divider, "field 'topicDivider'");
        target.arrow = Utils.findRequiredViewAsType(source, R.id.arrow, "field 'arrow'", ImageView.class);
        target.settings = Utils.findRequiredViewAsType(source, R.id.settings, "field 'settings'", ImageView.class);
    }

    public void unbind(T target) {
        target.topicTitle = null;
        target.topicDivider = null;
        target.arrow = null;
        target.settings = null;
    }
}
