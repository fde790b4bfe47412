/*
 * Extends the base item binding by gathering up to five item slot views into one list on the
 * holder. On unbind it clears that list, then lets the base clear the divider.
 */
package flipboard.boxer.gui.item;

import android.view.View;

import butterknife.internal.Utils;

import flipboard.boxer.app.R;

public class ItemViewGroupHolder_ViewBinding extends BaseItemViewHolder_ViewBinding {
  private ItemViewGroupHolder target;

  public ItemViewGroupHolder_ViewBinding(ItemViewGroupHolder target, View source) {
    super(target, source);

    this.target = target;

    // Slots absent from the layout come back null and are dropped, so a layout with only
    // feed_item_1 to feed_item_3 yields a three-element list.
    target.itemViews = Utils.listFilteringNull(new View[]{source.findViewById(R.id.feed_item_1), source.findViewById(R.id.feed_item_2), source.findViewById(R.id.feed_item_3), source.findViewById(R.id.feed_item_4), source.findViewById(R.id.feed_item_5)});
  }

  @Override
  public final void unbind() {
    ItemViewGroupHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;
    target.itemViews = null;

    super.unbind();
  }
}
