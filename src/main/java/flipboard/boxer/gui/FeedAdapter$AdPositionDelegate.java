/*
 * Draws one ad slot of the feed list and forwards clicks on it. getView reuses a recycled AdView,
 * whose holder is in its tag, or inflates a new one. It then either hides the row and reports
 * UNPLACED, or fills the row from the ad's feed item and attaches an impression listener. The view
 * type is the adapter's fixed ad type and the item group is null, so item-displayed tracking in
 * the adapter skips ad rows.
 */
package flipboard.boxer.gui;

import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import flipboard.boxer.app.R;
import flipboard.boxer.gui.item.AdView;
import flipboard.model.FeedItem;
import flipboard.boxer.model.ItemGroup;
import flipboard.boxer.network.FlintClient;
import flipboard.boxer.network.VolleyManager;
import flipboard.eap.client.FdlClient;

class FeedAdapter$AdPositionDelegate implements FeedAdapter$PositionDelegate {
    FeedAdapter$AdItem item;
    /**
     * Chooses the divider: the top divider shows when true, the bottom one when false.
     */
    boolean isFirst;

    FeedAdapter$AdPositionDelegate(FeedAdapter$AdItem item, boolean isFirst) {
        this.item = item;
        this.isFirst = isFirst;
    }

    @Override // flipboard.boxer.gui.FeedAdapter$PositionDelegate
    public int getViewType() {
        return FeedAdapter.adViewType;
    }

    @Override // flipboard.boxer.gui.FeedAdapter$PositionDelegate
    public ItemGroup getItemGroup() {
        return null;
    }

    @Override // flipboard.boxer.gui.FeedAdapter$PositionDelegate
    public View getView(View view, ViewGroup viewGroup, FeedFragment.OnFeedItemClickListener onFeedItemClickListener) {
        AdView adView;
        FeedAdapter$AdPositionDelegate$AdViewHolder adViewHolder;
        // ListView only passes back views of the same view type, so a recycled view here is an
        // AdView that carries a holder in its tag.
        if (view != null) {
            adView = (AdView) view;
            adViewHolder = (FeedAdapter$AdPositionDelegate$AdViewHolder) adView.getTag();
        } else {
            adView = (AdView) LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.feed_item_ad, viewGroup, false);
            adViewHolder = new FeedAdapter$AdPositionDelegate$AdViewHolder(adView);
            // The holder is kept in the tag so that later binds of this view skip the lookups.
            adView.setTag(adViewHolder);
        }
        // A non-native or item-less ad collapses to GONE. It is reported as UNPLACED once per
        // impression value.
        if (this.item.type != FeedAdapter$AdItem$AdType.NATIVE || this.item.ad.item == null) {
            adView.setVisibility(View.GONE);
            if (!FeedAdapter.trackedImpressions.contains(this.item.ad.impression_value)) {
                FlintClient.getInstance().getFdlClient().reportImpressionEvent(this.item.ad.impression_value, FdlClient.ImpressionEvent.UNPLACED, this.item.ad.impression_tracking_urls);
                FeedAdapter.trackedImpressions.add(this.item.ad.impression_value);
            }
        } else {
            FeedItem adItem = this.item.ad.item;
            adView.setVisibility(View.VISIBLE);
            adViewHolder.promotionTv.setText(R.string.sponsored_title);
            adViewHolder.titleTv.setText(adItem.title);
            // excerptText may contain HTML markup; it is parsed and flattened to plain text.
            adViewHolder.contentTv.setText(Html.fromHtml(adItem.excerptText).toString());
            // Both branches set the visibility because a recycled row may still show the button
            // state of an earlier ad.
            if (TextUtils.isEmpty(adItem.callToActionText)) {
                adViewHolder.clickButton.setVisibility(View.GONE);
            } else {
                adViewHolder.clickButton.setVisibility(View.VISIBLE);
                adViewHolder.clickButton.setText(adItem.callToActionText);
            }
            // Prefers the medium image and falls back to the small one; AdObserver marks an ad
            // NATIVE only when one of the two URLs is set.
            adViewHolder.imageView.setImageUrl(adItem.image.mediumURL != null ? adItem.image.mediumURL : adItem.image.smallURL, VolleyManager.getInstance().largeImageLoader);
            // Exactly one of the two dividers is visible, chosen by isFirst.
            adViewHolder.topDivider.setVisibility(this.isFirst ? View.VISIBLE : View.GONE);
            adViewHolder.bottomDivider.setVisibility(!this.isFirst ? View.VISIBLE : View.GONE);
            // A new listener on each bind ties impression reports to the ad shown now, not to one
            // the recycled view showed before.
            adView.setOnImpressionListener(new FeedAdapter$AdPositionDelegate$ImpressionListener(this));
        }
        return adView;
    }

    @Override // flipboard.boxer.gui.FeedAdapter$PositionDelegate
    public void onItemClick(AdapterView<?> adapterView, View view, long id, FeedFragment.OnFeedItemClickListener onFeedItemClickListener) {
        // Click tracking is reported only when a listener exists and returns true for the click.
        if (onFeedItemClickListener != null && this.item.ad != null && onFeedItemClickListener.onAdClicked(this.item.ad, view)) {
            FlintClient.getInstance().getFdlClient().reportTrackingUrls(this.item.ad.click_value, this.item.ad.click_tracking_urls);
        }
    }
}
