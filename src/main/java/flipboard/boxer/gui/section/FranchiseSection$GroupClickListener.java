/*
 * Click handler for one group row: it maps a tapped sub-position to the group's item and hands it
 * to the feed listener together with the row position and the holder's vertical center in the
 * window.
 */
package flipboard.boxer.gui.section;

import android.view.View;

import flipboard.boxer.gui.FeedFragment;
import flipboard.boxer.gui.FeedFragment.OnFeedItemClickListener;
import flipboard.boxer.gui.item.BaseItemViewHolder;
import flipboard.boxer.gui.item.BaseItemViewHolder.OnItemViewClickListener;
import flipboard.boxer.model.Item;
import flipboard.boxer.model.ItemGroup;
import flipboard.boxer.settings.ReadStateManager;

class FranchiseSection$GroupClickListener implements BaseItemViewHolder.OnItemViewClickListener {

   final FranchiseSection section;
   final FeedFragment.OnFeedItemClickListener listener;
   final ItemGroup group;
   final int position;

   FranchiseSection$GroupClickListener(FranchiseSection section, FeedFragment.OnFeedItemClickListener listener, ItemGroup group, int position) {
      this.section = section;
      this.listener = listener;
      this.group = group;
      this.position = position;
   }

   @Override
   public void onItemViewClick(BaseItemViewHolder holder, View view, int subPosition) {
      if(this.listener != null) {
         // subPosition indexes into this group's items, so it must be below their count.
         Item item = this.group.items.get(subPosition);
         // When the listener reports the click handled, the holder refreshes from the item's
         // stored read state.
         if(this.listener.onItemClicked(item, view, this.position, holder.getCenterYInWindow())) {
            holder.onReadStateChanged(ReadStateManager.getItemState(item));
         }

      }
   }
}
