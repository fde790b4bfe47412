package flipboard.boxer.v;

import android.view.View;

import flipboard.boxer.app.R;
import flipboard.boxer.model.Item;

/**
 * A tap on an item of a page: the listener opens it, told whether the page sits on the left screen.
 */
class PageItemClickListener implements View.OnClickListener {
    private final PageView pageView;
    private final ItemClickListener itemClickListener;
    private final Item item;
    private final ItemView itemView;

    PageItemClickListener(PageView pageView, ItemClickListener itemClickListener, Item item, ItemView itemView, boolean isExpandable) {
        this.pageView = pageView;
        this.itemClickListener = itemClickListener;
        this.item = item;
        this.itemView = itemView;
    }

    @Override
    public void onClick(View v) {
        boolean left = pageView.getParent() instanceof View && ((View) pageView.getParent()).getId() == R.id.left_page;
        itemClickListener.onItemClick(item, itemView, left);
    }
}
