/*
 * Full-screen ad page that inflates item_ad into itself, shows the asset's image and, when the ad
 * has button info, an AdButtonGroup set up with the ad's buttons, video info and click-tracking
 * URLs. Hot spot rectangles are computed from the display size and the asset's scale at
 * construction. A click anywhere on the view acts on the asset's first hot spot: it reports
 * tracking URLs, then plays the ad's video if it has a URL, else opens the hot spot's link.
 */
package flipboard.eap.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import flipboard.eap.R;
import flipboard.eap.client.FlipAdsHelper;
import flipboard.eap.objs.Ad;
import flipboard.eap.util.EapUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdView extends RelativeLayout implements View.OnClickListener {

    private static final Paint hotSpotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Ad.VideoInfo videoInfo;;
    private List<String> clickTrackingUrls;

    private Map<RectF, Ad.HotSpot> hotSpots;
    private Ad.ButtonInfo buttonInfo;
    AdButtonGroup buttonGroup;
    ImageView imageView;
    Ad.Asset asset;

    static {
        hotSpotPaint.setColor(Color.RED);
        hotSpotPaint.setAlpha(100);
        hotSpotPaint.setStrokeWidth(2);
        hotSpotPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    public AdView(Context context, FlipAdsHelper.AdAsset adAsset) {
        super(context);
        setClipToPadding(false);
        // ViewGroups skip their own drawing by default; this lets the view draw itself.
        setWillNotDraw(false);

        // Passing this as root attaches the inflated layout as children of this view.
        View v = LayoutInflater.from(context).inflate(R.layout.item_ad, this);
        imageView = (ImageView) v.findViewById(R.id.image);
        buttonGroup = (AdButtonGroup) v.findViewById(R.id.ad_buttons);
        setOnClickListener(this);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        videoInfo = adAsset.ad.video_info;
        clickTrackingUrls = adAsset.ad.click_tracking_urls;
        asset = adAsset.asset;
        buttonInfo = adAsset.ad.getButtonInfo();

        // Rectangles are computed against the full display width and height, not the view's own
        // size.
        if (asset.hotSpots != null) {
            float scale = asset.getScale(width, height);
            hotSpots = new HashMap<>(asset.hotSpots.size());
            for (Ad.HotSpot hotSpot : asset.hotSpots)
                hotSpots.put(asset.getHotSpotRect(hotSpot, scale, width, height), hotSpot);
        }

        //setup button group
        if (buttonInfo != null) {
            buttonGroup.setButtons(buttonInfo, clickTrackingUrls);
            buttonGroup.setVideoInfo(videoInfo);
            buttonGroup.setVisibility(View.VISIBLE);
        } else {
            buttonGroup.setVisibility(GONE);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The asset bitmap is set again on every layout pass while the asset has one.
        if (asset != null) {
            //setup image asset
            if (asset.bitmap != null)
                imageView.setImageBitmap(asset.bitmap);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the first hot spot is used; an asset with no hot spots makes a click do nothing.
        Ad.HotSpot hotSpot = null;
        if (asset.hotSpots != null && asset.hotSpots.size() > 0)
            hotSpot = asset.hotSpots.get(0);

        if (hotSpot != null) {
            FlipAdsHelper.getInstance().reportTrackingUrls(hotSpot.clickTrackingUrls, clickTrackingUrls);
            if (videoInfo != null && videoInfo.url != null) {
                EapUtil.startVideoAd(getContext(), videoInfo);
            } else {
                EapUtil.openLink(getContext(), hotSpot.clickUrl, hotSpot.clickData);
            }
        }
    }
}
