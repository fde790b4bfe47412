package flipboard.boxer.v;

import android.view.ViewTreeObserver;

import flipboard.boxer.model.Item;
import flipboard.boxer.network.VolleyManager;

/**
 * Loads an item's picture once its view is measured: the rendition that best fits the image view.
 */
class ItemLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final ItemView itemView;
    private final Item item;

    ItemLayoutListener(ItemView itemView, Item item) {
        this.itemView = itemView;
        this.item = item;
    }

    @Override
    public void onGlobalLayout() {
        itemView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        if (itemView.image != null && item.image != null) {
            String url = item.image.bestUrlForSize(itemView.image.getWidth(), itemView.image.getHeight());
            itemView.image.setImageUrl(url, VolleyManager.getInstance().largeImageLoader);
        }
    }
}
