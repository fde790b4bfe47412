package flipboard.boxer.gui.item;

import android.view.View;

import butterknife.ButterKnife;

import flipboard.boxer.model.ItemGroup;
import flipboard.boxer.settings.ReadStateManager;

import java.util.Map;

/**
 * The views of one row of the older feed (one item's layout, or a group of items'), bound by ButterKnife when it is
 * made. The row view keeps its holder as its tag.
 */
public abstract class BaseItemViewHolder {
    /** The line under the row; null when the layout has none. */
    public View divider;
    private final View itemView;

    public interface OnItemViewClickListener {
        /** position: the item's slot in the row (0 for a one-item row). */
        void onItemViewClick(BaseItemViewHolder holder, View view, int position);
    }

    protected BaseItemViewHolder(View itemView) {
        this.itemView = itemView;
        ButterKnife.bind(this, itemView);
    }

    /** The holder a row view keeps, or null for a view that is no item row. */
    public static BaseItemViewHolder getViewHolder(View view) {
        Object tag = view != null ? view.getTag() : null;
        return tag instanceof BaseItemViewHolder ? (BaseItemViewHolder) tag : null;
    }

    public View getItemView() {
        return itemView;
    }

    public abstract void setOnItemViewClickListener(OnItemViewClickListener listener);

    public abstract void bindItem(ItemGroup itemGroup, Map<String, Boolean> itemGroupOptions);

    /** Moves the row's images with the scroll (vertical: the row's offset, horizontal: the list's height). */
    public void setOffsets(int vertical, int horizontal) {
    }

    /** Where a tap on the row opens from: the row's vertical centre in window coordinates. */
    public int getCenterYInWindow() {
        int[] position = new int[2];
        itemView.getLocationInWindow(position);
        return position[1] + itemView.getHeight() / 2;
    }

    public void onReadStateChanged(ReadStateManager.ItemState state) {
    }
}
