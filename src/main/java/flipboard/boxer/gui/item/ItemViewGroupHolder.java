/*
 * Wraps a multi-item group layout as up to five child slots, each with its own ItemViewHolder.
 * Click listeners, binding and scroll offsets are passed to those child holders in slot order, and
 * slots beyond the group's item count are hidden.
 */
package flipboard.boxer.gui.item;

import android.view.View;

import butterknife.BindViews;

import flipboard.boxer.app.R;
import flipboard.boxer.model.Item;
import flipboard.boxer.model.ItemGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds references for item_group layout
 * Also contains a list of ItemViewHolder for each individual view for convenience
 */
public class ItemViewGroupHolder extends BaseItemViewHolder {
    /**
     * Any of the five ids may be absent from a given group layout, so entries can be null until
     * the constructor filters them.
     */
    @BindViews({R.id.feed_item_1, R.id.feed_item_2, R.id.feed_item_3, R.id.feed_item_4, R.id.feed_item_5,})
    List<View> itemViews;

    List<ItemViewHolder> itemHolders = new ArrayList<>();

    ItemViewGroupHolder(View convertView) {
        super(convertView);

        //create a list of non-null item views and holders
        List<View> nonNullViews = new ArrayList<>();
        for (View itemView : itemViews) {
            if (itemView != null) {
                nonNullViews.add(itemView);
                ItemViewHolder itemHolder = new ItemViewHolder(itemView);
                itemView.setTag(itemHolder);
                itemHolders.add(itemHolder);
            }
        }
        // Replaces the bound list so later code sees only the present views, in the same order as
        // itemHolders.
        itemViews = nonNullViews;
    }

    @Override
    public void setOnItemViewClickListener(final BaseItemViewHolder.OnItemViewClickListener listener) {
        for (int i = 0; i < itemHolders.size(); i++) {
            // The slot index becomes the reported click position. A click on the third present
            // child reports 2.
            itemHolders.get(i).setClickListenerAt(listener, i);
        }
    }

    @Override
    public void bindItem(ItemGroup itemGroup, Map<String, Boolean> itemGroupOptions) {
        for (int i = 0; i < itemHolders.size(); i++) {
            ItemViewHolder holder = itemHolders.get(i);
            // A group with fewer items than slots is allowed. With two items in a three-slot
            // layout, the third slot is set to GONE.
            Item item = i < itemGroup.items.size() ? itemGroup.items.get(i) : null;
            if (item == null) {
                //hide the view
                holder.getItemView().setVisibility(View.GONE);
            } else {
                holder.bind(item, itemGroupOptions);
                holder.getItemView().setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void setOffsets(int vertical, int horizontal) {
        for (BaseItemViewHolder itemHolder : itemHolders) {
            itemHolder.setOffsets(vertical, horizontal);
        }
    }
}
