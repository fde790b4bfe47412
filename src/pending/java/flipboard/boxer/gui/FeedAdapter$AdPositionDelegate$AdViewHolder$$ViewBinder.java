package flipboard.boxer.gui;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.boxer.app.R;
import flipboard.boxer.gui.image.NetworkImageView;

public class FeedAdapter$AdPositionDelegate$AdViewHolder$$ViewBinder<T extends FeedAdapter$AdPositionDelegate$AdViewHolder> implements ViewBinder<T> {
    @Override // butterknife.internal.ViewBinder
    public Unbinder bind(Finder finder, T t, Object obj) {
        FeedAdapter$AdPositionDelegate$AdViewHolder$$ViewBinder$InnerUnbinder<T> unbinder = createUnbinder(t);
        t.promotionTv = (TextView) finder.castView((View) finder.findRequiredView(obj, R.id.ad_promotion, "field 'promotionTv'"), R.id.ad_promotion, "field 'promotionTv'");
        t.titleTv = (TextView) finder.castView((View) finder.findRequiredView(obj, R.id.ad_title, "field 'titleTv'"), R.id.ad_title, "field 'titleTv'");
        t.contentTv = (TextView) finder.castView((View) finder.findRequiredView(obj, R.id.ad_content, "field 'contentTv'"), R.id.ad_content, "field 'contentTv'");
        t.clickButton = (Button) finder.castView((View) finder.findRequiredView(obj, R.id.ad_button, "field 'clickButton'"), R.id.ad_button, "field 'clickButton'");
        t.imageView = (NetworkImageView) finder.castView((View) finder.findRequiredView(obj, R.id.ad_image, "field 'imageView'"), R.id.ad_image, "field 'imageView'");
        // The dividers are plain Views, so no cast is needed.
        t.topDivider = (View) finder.findRequiredView(obj, R.id.ad_top_divider, "field 'topDivider'");
        t.bottomDivider = (View) finder.findRequiredView(obj, R.id.ad_bottom_divider, "field 'bottomDivider'");
        return unbinder;
    }

    protected FeedAdapter$AdPositionDelegate$AdViewHolder$$ViewBinder$InnerUnbinder<T> createUnbinder(T t) {
        return new FeedAdapter$AdPositionDelegate$AdViewHolder$$ViewBinder$InnerUnbinder<>(t);
    }
}
