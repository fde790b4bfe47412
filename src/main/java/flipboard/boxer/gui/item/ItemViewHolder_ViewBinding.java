/*
 * Binds an article item's image, text and attribution views on top of the base divider binding,
 * and unbinds in reverse: its own fields first, then the base. Every lookup is optional, so one
 * holder type can serve item layouts that include only some of these views. Fields for missing ids
 * stay null, and the holder has to check them before use.
 */
package flipboard.boxer.gui.item;

import android.view.View;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import butterknife.internal.Utils;

import flipboard.boxer.app.R;
import flipboard.boxer.gui.TopicTag;
import flipboard.boxer.gui.image.BoxerImageView;
import flipboard.boxer.gui.image.NetworkImageView;

public class ItemViewHolder_ViewBinding extends BaseItemViewHolder_ViewBinding {
  private ItemViewHolder target;

  public ItemViewHolder_ViewBinding(ItemViewHolder target, View source) {
    super(target, source);

    this.target = target;

    // An optional lookup returns null when the id is absent, but still throws if a view with that
    // id is not of the requested class.
    target.image = Utils.findOptionalViewAsType(source, R.id.feed_item_article_image, "field 'image'", BoxerImageView.class);
    target.title = Utils.findOptionalViewAsType(source, R.id.feed_item_title, "field 'title'", TextView.class);
    target.excerpt = Utils.findOptionalViewAsType(source, R.id.feed_item_excerpt, "field 'excerpt'", ExcerptTextView.class);
    // attributionContainer is typed as a plain View, so a direct lookup without a class check is
    // enough.
    target.attributionContainer = source.findViewById(R.id.feed_attribution_container);
    target.avatar = Utils.findOptionalViewAsType(source, R.id.feed_attribution_avatar, "field 'avatar'", NetworkImageView.class);
    target.name = Utils.findOptionalViewAsType(source, R.id.feed_attribution_name, "field 'name'", TextView.class);
    target.middot = Utils.findOptionalViewAsType(source, R.id.feed_attribution_middot, "field 'middot'", TextView.class);
    target.updated = Utils.findOptionalViewAsType(source, R.id.feed_attribution_updated, "field 'updated'", TextView.class);
    target.stateIndicator = Utils.findOptionalViewAsType(source, R.id.feed_attribution_state_indicator, "field 'stateIndicator'", ImageView.class);
    target.topicLabel = Utils.findOptionalViewAsType(source, R.id.feed_attribution_topic, "field 'topicLabel'", TopicTag.class);
    target.emptySpace = Utils.findOptionalViewAsType(source, R.id.empty_space, "field 'emptySpace'", Space.class);
  }

  @Override
  public void unbind() {
    ItemViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.image = null;
    target.title = null;
    target.excerpt = null;
    target.attributionContainer = null;
    target.avatar = null;
    target.name = null;
    target.middot = null;
    target.updated = null;
    target.stateIndicator = null;
    target.topicLabel = null;
    target.emptySpace = null;

    // The base keeps its own reference to the same holder; calling it last clears divider and
    // applies the same double-unbind guard there.
    super.unbind();
  }
}
