/*
 * Receives each ad from the adapter's ad request, on the main thread, and records it in the
 * adapter. It first copies the ad's impression value, the arrival time and the minimum spacing
 * into the adapter; the next requestAd and findNextAdPosition read these. It then asks the adapter
 * for a free position and stores the ad there, either as a visible NATIVE slot or as a NOAD slot.
 */
package flipboard.boxer.gui;

import flipboard.model.Ad;
import flipboard.eap.client.FdlClient;
import flipboard.toolbox.rx.ObserverAdapter;

class FeedAdapter$AdObserver extends ObserverAdapter {
    final FeedAdapter adapter;

    FeedAdapter$AdObserver(FeedAdapter adapter) {
        super();
        this.adapter = adapter;
    }

    @Override // flipboard.toolbox.rx.ObserverAdapter, rx.Observer
    public void onNext(Object obj) {
        onAdLoaded((Ad) obj);
    }

    public void onAdLoaded(Ad ad) {
        this.adapter.impressionValue = ad.impression_value;
        this.adapter.lastAdRequestTime = System.currentTimeMillis();
        // Must be set before findNextAdPosition runs, because that method uses it to space ads
        // apart.
        this.adapter.minItemsBeforeAd = ad.min_items_before_shown;
        int adPosition = this.adapter.findNextAdPosition();
        // A native ad needs an item image with a small or medium URL, and a free position;
        // findNextAdPosition returns -1 when there is none.
        boolean showAdInList = "native".equals(ad.ad_type) && ad.item != null && ad.item.image != null && !(ad.item.image.smallURL == null && ad.item.image.mediumURL == null) && adPosition >= 0;
        if (showAdInList) {
            FeedAdapter$AdItem adItem = new FeedAdapter$AdItem(FeedAdapter$AdItem$AdType.NATIVE, ad);
            this.adapter.putAdItem(adPosition, adItem);
            this.adapter.impressionEvent = FdlClient.ImpressionEvent.IMPRESSION.value;
        }
        if (!showAdInList) {
            this.adapter.impressionEvent = FdlClient.ImpressionEvent.UNPLACED.value;
            FeedAdapter$AdItem noAdItem = new FeedAdapter$AdItem(FeedAdapter$AdItem$AdType.NOAD, ad);
            this.adapter.putAdItem(adPosition, noAdItem);
        }
    }
}
