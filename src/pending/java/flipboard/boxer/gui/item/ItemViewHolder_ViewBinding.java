package flipboard.boxer.gui.item;

import android.view.View;
import android.widget.Space;
import android.widget.TextView;

import butterknife.internal.Utils;

import flipboard.boxer.app.R;
import flipboard.boxer.gui.TopicTag;
import flipboard.boxer.gui.image.BoxerImageView;
import flipboard.boxer.gui.section.BoxerAttributionView;

public class ItemViewHolder_ViewBinding extends BaseItemViewHolder_ViewBinding {
  private ItemViewHolder target;

  public ItemViewHolder_ViewBinding(ItemViewHolder target, View source) {
    super(target, source);

    this.target = target;

    // These lookups use Utils.a, while the subclass uses Utils.b. VideoItemViewHolder_ViewBinding
    // later rebinds image from the same id.
    target.image = Utils.a(source, R.id.feed_item_article_image, "field 'image'", BoxerImageView.class);
    target.title = Utils.a(source, R.id.feed_item_title, "field 'title'", TextView.class);
    target.excerpt = Utils.a(source, R.id.feed_item_excerpt, "field 'excerpt'", ExcerptTextView.class);
    target.attributionView = Utils.a(source, R.id.feed_attribution, "field 'attributionView'", BoxerAttributionView.class);
    target.topicLabel = Utils.a(source, R.id.feed_attribution_topic, "field 'topicLabel'", TopicTag.class);
    target.emptySpace = Utils.a(source, R.id.empty_space, "field 'emptySpace'", Space.class);
  }

  @Override
  public void unbind() {
    ItemViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.image = null;
    target.title = null;
    target.excerpt = null;
    target.attributionView = null;
    target.topicLabel = null;
    target.emptySpace = null;

    // super.unbind runs last and throws if the base binding was already cleared.
    super.unbind();
  }
}
