/*
 * One page, either an ad built from an ad asset or numbered content; the constructor used sets
 * isAd.
 */
package flipboard.eap.objs;

import android.graphics.Bitmap;
import android.view.View;

import flipboard.eap.client.FlipAdsHelper;
import flipboard.eap.gui.RecycleBin$Receiver;

/**
 * A page.  Can represent an advertisement or content
 */
public class Page {
    public View view;
    public Bitmap bitmap;
    public RecycleBin$Receiver<Bitmap> bitmapReceiver;
    public boolean isAd;
    public FlipAdsHelper.AdAsset adAsset;
    public int pageNumber;

    /**
     * An ad page leaves pageNumber at 0.
     */
    public Page(FlipAdsHelper.AdAsset asset) {
        adAsset = asset;
        isAd = true;
    }

    /**
     * A content page leaves adAsset null.
     */
    public Page(int pageNumber) {
        this.pageNumber = pageNumber;
        isAd = false;
    }
}
