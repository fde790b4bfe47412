/*
 * Pairs a loaded ad with its slot type, as stored in the adapter's position map.
 */
package flipboard.boxer.gui;

import flipboard.model.Ad;

class FeedAdapter$AdItem {
    Ad ad;
    FeedAdapter$AdItem$AdType type;

    public FeedAdapter$AdItem(FeedAdapter$AdItem$AdType type, Ad ad) {
        this.type = type;
        this.ad = ad;
    }
}
