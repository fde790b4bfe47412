/*
 * Fills every view field of an ad view holder by looking up its id in the given root view. Each
 * lookup throws an exception naming the field when the id is absent or has another type, so the ad
 * layout must contain all seven views.
 */
package flipboard.boxer.gui;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.internal.Utils;

import flipboard.boxer.app.R;
import flipboard.boxer.gui.image.NetworkImageView;

public class FeedAdapter$AdPositionDelegate$AdViewHolder$$ViewBinder<T extends FeedAdapter$AdPositionDelegate$AdViewHolder> {
    /** The lookups of the holder's binding (FeedAdapter$AdPositionDelegate$AdViewHolder_ViewBinding, which ButterKnife loads). */
    public void bind(T t, View obj) {
        t.promotionTv = Utils.findRequiredViewAsType(obj, R.id.ad_promotion, "field 'promotionTv'", TextView.class);
        t.titleTv = Utils.findRequiredViewAsType(obj, R.id.ad_title, "field 'titleTv'", TextView.class);
        t.contentTv = Utils.findRequiredViewAsType(obj, R.id.ad_content, "field 'contentTv'", TextView.class);
        t.clickButton = Utils.findRequiredViewAsType(obj, R.id.ad_button, "field 'clickButton'", Button.class);
        t.imageView = Utils.findRequiredViewAsType(obj, R.id.ad_image, "field 'imageView'", NetworkImageView.class);
        // The dividers are bound as plain View because the delegate only changes their visibility.
        t.topDivider = Utils.findRequiredView(obj, R.id.ad_top_divider, "field 'topDivider'");
        t.bottomDivider = Utils.findRequiredView(obj, R.id.ad_bottom_divider, "field 'bottomDivider'");
    }
}
