/*
 * Fills the group holder's itemViews list from the five child ids through the base binder, and
 * returns the unbinder made by createUnbinder.
 */
package flipboard.boxer.gui.item;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.Utils;

import flipboard.boxer.app.R;

public class ItemViewGroupHolder$$ViewBinder<T extends ItemViewGroupHolder>
    extends BaseItemViewHolder$$ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    // The cast holds because super.bind returns the unbinder built by this class's createUnbinder.
    ItemViewGroupHolder$$ViewBinder$InnerUnbinder unbinder = (ItemViewGroupHolder$$ViewBinder$InnerUnbinder) super.bind(finder, target, source);
    // Each lookup is optional, so a layout missing some of these ids does not fail binding.
    target.itemViews = Utils.listOf(
        finder.findOptionalView(source, R.id.feed_item_1, "field 'itemViews'"),
        finder.findOptionalView(source, R.id.feed_item_2, "field 'itemViews'"),
        finder.findOptionalView(source, R.id.feed_item_3, "field 'itemViews'"),
        finder.findOptionalView(source, R.id.feed_item_4, "field 'itemViews'"),
        finder.findOptionalView(source, R.id.feed_item_5, "field 'itemViews'"));
    return unbinder;
  }

  @Override protected ItemViewGroupHolder$$ViewBinder$InnerUnbinder<T> createUnbinder(T target) {
    return new ItemViewGroupHolder$$ViewBinder$InnerUnbinder<T>(target);
  }
}
