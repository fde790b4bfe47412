/*
 * Wraps the adapter's click listener for one list position so that section views report clicks
 * against the adapter position. Each call reads itemClickListener when it runs, so a listener set
 * later still takes effect. With no listener, the boolean callbacks return false.
 */
package flipboard.boxer.gui;

import android.view.View;

import flipboard.model.Ad;
import flipboard.boxer.model.EndCard;
import flipboard.boxer.model.Item;

class FeedAdapter$PositionClickListener implements FeedFragment.OnFeedItemClickListener {
    final FeedAdapter adapter;
    final int position;

    FeedAdapter$PositionClickListener(FeedAdapter adapter, int i) {
        this.adapter = adapter;
        this.position = i;
    }

    @Override // flipboard.boxer.gui.FeedFragment.OnFeedItemClickListener
    public boolean onAdClicked(Ad ad, View view) {
        return this.adapter.itemClickListener != null && this.adapter.itemClickListener.onAdClicked(ad, view);
    }

    @Override // flipboard.boxer.gui.FeedFragment.OnFeedItemClickListener
    public boolean onItemClicked(Item item, View view, int sectionIndex, int itemIndex) {
        // The sectionIndex argument is dropped and the adapter position is passed in its place;
        // itemIndex passes through unchanged.
        return this.adapter.itemClickListener != null && this.adapter.itemClickListener.onItemClicked(item, view, this.position, itemIndex);
    }

    @Override // flipboard.boxer.gui.FeedFragment.OnFeedItemClickListener
    public void onEndCardClicked(EndCard endCard, EndCardView endCardView) {
        if (this.adapter.itemClickListener != null) {
            this.adapter.itemClickListener.onEndCardClicked(endCard, endCardView);
        }
    }
}
