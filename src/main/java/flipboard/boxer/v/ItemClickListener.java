package flipboard.boxer.v;

import android.view.View;

import flipboard.boxer.model.Item;

/**
 * Told when an item of a flip page is tapped; isLeftScreen is true when its page is on the left screen of a
 * two-screen device.
 */
public interface ItemClickListener {
    void onItemClick(Item item, View itemView, boolean isLeftScreen);
}
