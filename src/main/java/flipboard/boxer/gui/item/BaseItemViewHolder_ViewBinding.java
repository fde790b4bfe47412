/*
 * Looks up a feed item's divider in the item layout and stores it on the holder, then clears it on
 * unbind; subclass bindings chain into both steps.
 */
package flipboard.boxer.gui.item;

import android.view.View;

import butterknife.Unbinder;

import flipboard.boxer.app.R;

public class BaseItemViewHolder_ViewBinding implements Unbinder {
  private BaseItemViewHolder target;

  public BaseItemViewHolder_ViewBinding(BaseItemViewHolder target, View source) {
    this.target = target;

    // This is a plain lookup, so a layout without this id leaves divider null rather than failing.
    target.divider = source.findViewById(R.id.feed_item_divider);
  }

  @Override
  public void unbind() {
    BaseItemViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.divider = null;
  }
}
