/*
 * Reports an ad impression at most once per impression value, keyed through the adapter's static
 * trackedImpressions set. Whichever callback comes first wins: a start reports IMPRESSION, and an
 * end with no earlier report sends SKIPPED. Any later call for the same value does nothing.
 */
package flipboard.boxer.gui;

import flipboard.boxer.gui.item.AdView$OnImpressionListener;
import flipboard.boxer.network.FlintClient;
import flipboard.eap.client.FdlClient;

class FeedAdapter$AdPositionDelegate$ImpressionListener implements AdView$OnImpressionListener {
    final FeedAdapter$AdPositionDelegate delegate;

    FeedAdapter$AdPositionDelegate$ImpressionListener(FeedAdapter$AdPositionDelegate delegate) {
        this.delegate = delegate;
    }

    @Override // flipboard.boxer.gui.item.AdView$OnImpressionListener
    public void onImpressionStart() {
        if (!FeedAdapter.trackedImpressions.contains(this.delegate.item.ad.impression_value)) {
            FlintClient.getInstance().getFdlClient().reportImpressionEvent(this.delegate.item.ad.impression_value, FdlClient.ImpressionEvent.IMPRESSION, this.delegate.item.ad.impression_tracking_urls);
            // The value is recorded after the report, so getView's UNPLACED path and later
            // callbacks also skip it.
            FeedAdapter.trackedImpressions.add(this.delegate.item.ad.impression_value);
        }
    }

    @Override // flipboard.boxer.gui.item.AdView$OnImpressionListener
    public void onImpressionEnd() {
        if (!FeedAdapter.trackedImpressions.contains(this.delegate.item.ad.impression_value)) {
            // An end with no start means the ad never counted as seen, so it is reported as
            // skipped.
            FlintClient.getInstance().getFdlClient().reportImpressionEvent(this.delegate.item.ad.impression_value, FdlClient.ImpressionEvent.SKIPPED, this.delegate.item.ad.impression_tracking_urls);
            FeedAdapter.trackedImpressions.add(this.delegate.item.ad.impression_value);
        }
    }
}
