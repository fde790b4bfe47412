package flipboard.boxer.gui;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.boxer.app.R;
import flipboard.boxer.gui.image.NetworkImageView;

/**
 * A second unbind throws IllegalStateException. After unbinding, the holder's view fields are null
 * and the holder must not be bound to again.
 */
public class FeedAdapter$AdPositionDelegate$AdViewHolder_ViewBinding implements Unbinder {
    private FeedAdapter$AdPositionDelegate$AdViewHolder target;

    public FeedAdapter$AdPositionDelegate$AdViewHolder_ViewBinding(FeedAdapter$AdPositionDelegate$AdViewHolder t, View source) {
        this.target = t;
        t.promotionTv = Utils.findRequiredViewAsType(source, R.id.ad_promotion, "field 'promotionTv'", TextView.class);
        t.titleTv = Utils.findRequiredViewAsType(source, R.id.ad_title, "field 'titleTv'", TextView.class);
        t.contentTv = Utils.findRequiredViewAsType(source, R.id.ad_content, "field 'contentTv'", TextView.class);
        t.clickButton = Utils.findRequiredViewAsType(source, R.id.ad_button, "field 'clickButton'", Button.class);
        t.imageView = Utils.findRequiredViewAsType(source, R.id.ad_image, "field 'imageView'", NetworkImageView.class);
        // The dividers are plain Views, so no cast is needed.
        t.topDivider = Utils.findRequiredView(source, R.id.ad_top_divider, "field 'topDivider'");
        t.bottomDivider = Utils.findRequiredView(source, R.id.ad_bottom_divider, "field 'bottomDivider'");
    }

    @Override // butterknife.Unbinder
    public final void unbind() {
        if (this.target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            clearBindings(this.target);
            this.target = null;
        }
    }

    /**
     * Must null every field set in the binder's bind.
     */
    protected void clearBindings(FeedAdapter$AdPositionDelegate$AdViewHolder t) {
        t.promotionTv = null;
        t.titleTv = null;
        t.contentTv = null;
        t.clickButton = null;
        t.imageView = null;
        t.topDivider = null;
        t.bottomDivider = null;
    }
}
