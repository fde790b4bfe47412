/*
 * Binds each optional view field of a single-item holder by id through the base binder's Finder.
 * It returns the unbinder from createUnbinder so those fields can be cleared later.
 */
package flipboard.boxer.gui.item;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import flipboard.boxer.app.R;

public class ItemViewHolder$$ViewBinder<T extends ItemViewHolder> extends BaseItemViewHolder$$ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    // The cast holds because super.bind returns the unbinder built by this class's createUnbinder.
    ItemViewHolder$$ViewBinder$InnerUnbinder unbinder = (ItemViewHolder$$ViewBinder$InnerUnbinder) super.bind(finder, target, source);
    View view;
    // findOptionalView lets an id be absent from the inflated layout instead of failing, which is
    // why ItemViewHolder null-checks these fields. castView casts to the declared field type.
    view = finder.findOptionalView(source, R.id.feed_item_article_image, null);
    target.image = finder.castView(view, R.id.feed_item_article_image, "field 'image'");
    view = finder.findOptionalView(source, R.id.feed_item_title, null);
    target.title = finder.castView(view, R.id.feed_item_title, "field 'title'");
    view = finder.findOptionalView(source, R.id.feed_item_excerpt, null);
    target.excerpt = finder.castView(view, R.id.feed_item_excerpt, "field 'excerpt'");
    view = finder.findOptionalView(source, R.id.feed_attribution_container, null);
    // The field is declared as a plain View, so no cast step is needed.
    target.attributionContainer = view;
    view = finder.findOptionalView(source, R.id.feed_attribution_avatar, null);
    target.avatar = finder.castView(view, R.id.feed_attribution_avatar, "field 'avatar'");
    view = finder.findOptionalView(source, R.id.feed_attribution_topic, null);
    target.topicLabel = finder.castView(view, R.id.feed_attribution_topic, "field 'topicLabel'");
    view = finder.findOptionalView(source, R.id.feed_attribution_name, null);
    target.name = finder.castView(view, R.id.feed_attribution_name, "field 'name'");
    view = finder.findOptionalView(source, R.id.feed_attribution_middot, null);
    target.middot = finder.castView(view, R.id.feed_attribution_middot, "field 'middot'");
    view = finder.findOptionalView(source, R.id.feed_attribution_updated, null);
    target.updated = finder.castView(view, R.id.feed_attribution_updated, "field 'updated'");
    view = finder.findOptionalView(source, R.id.feed_attribution_state_indicator, null);
    target.stateIndicator = finder.castView(view, R.id.feed_attribution_state_indicator, "field 'stateIndicator'");
    view = finder.findOptionalView(source, R.id.empty_space, null);
    target.emptySpace = finder.castView(view, R.id.empty_space, "field 'emptySpace'");
    return unbinder;
  }

  /**
   * Overrides the factory so that unbinding also clears this class's own fields.
   */
  @Override protected ItemViewHolder$$ViewBinder$InnerUnbinder<T> createUnbinder(T target) {
    return new ItemViewHolder$$ViewBinder$InnerUnbinder<T>(target);
  }
}
