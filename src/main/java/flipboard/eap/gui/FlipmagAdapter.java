/*
 * Pager adapter over a list of Page objects, each either an ad, shown as an AdView, or a magazine
 * page drawn from the shared FlipmagWebView into a bitmap taken from a RecycleBin. The Page is the
 * pager's item object and holds its view and bitmap while instantiated. A non-ad page requests a
 * bitmap when created; the receiver made in insertPage draws the page, and the header view if set,
 * into it. destroyItem cancels a pending request and returns the bitmap; setPrimaryItem tells the
 * web view which page is current.
 */
package flipboard.eap.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import flipboard.eap.objs.Page;
import flipboard.flip.FlipPagerAdapter;

import java.util.ArrayList;
import java.util.List;

class FlipmagAdapter extends FlipPagerAdapter {

    private final Context context;
    final FlipmagWebView webView;
    View headerView;
    private final List<Page> pages = new ArrayList<>();
    final RecycleBin<Bitmap> bitmapRecycler;

    FlipmagAdapter(Context context, FlipmagWebView webView, RecycleBin<Bitmap> bitmapRecycler) {
        this.context = context;
        this.webView = webView;
        this.bitmapRecycler = bitmapRecycler;
    }

    @Override
    public int getItemPosition(Object object) {
        int index = pages.indexOf(object);
        // -2: the page is no longer present
        if (index < 0)
            return -2;
        else
            return index;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Page page = pages.get(position);
        if (page.isAd) {
            page.view = new AdView(context, page.adAsset);
            container.addView(page.view);
        } else {
            // The header height, 0 without a header, is read when the page is created.
            PageView pageView = new PageView(webView, headerView != null ? headerView.getHeight() : 0);
            pageView.setBackgroundColor(Color.WHITE);
            page.view = pageView;
            if (page.bitmap == null)
                bitmapRecycler.acquire(page.bitmapReceiver);
            container.addView(pageView);
        }
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Page page = (Page) object;
        container.removeView(page.view);
        page.view = null;

        // Cancelling first stops a bitmap delivered later from being drawn for a destroyed page;
        // if one still arrives, the receiver sees no view and recycles it.
        bitmapRecycler.cancel(page.bitmapReceiver);
        if (page.bitmap != null) {
            bitmapRecycler.recycle(page.bitmap);
            page.bitmap = null;
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Page page = (Page) object;
        if (!page.isAd)
            webView.setCurrentPage(page.pageNumber);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        Page page = (Page) object;
        return page != null && view == page.view;
    }

    public void addPage(Page page) {
        insertPage(page, pages.size());
    }

    public void insertPage(final Page page, int position) {
        if (!page.isAd) {
            // Only non-ad pages get a receiver. When a bitmap arrives for a page that still has a
            // view, any older bitmap is returned to the bin and the page is drawn shifted down by
            // the header height, with the header drawn afterwards over the top strip.
            page.bitmapReceiver = new RecycleBin$Receiver<Bitmap>() {
                @Override
                public void accept(Bitmap value) {
                    if (page.view != null) {
                        if (page.bitmap != null)
                            bitmapRecycler.recycle(page.bitmap);
                        page.bitmap = value;
                        Canvas canvas = new Canvas(page.bitmap);
                        if (headerView != null) {
                            canvas.save();
                            canvas.translate(0, headerView.getHeight());
                            webView.drawPage(canvas, page.pageNumber);
                            canvas.restore();
                            headerView.draw(canvas);
                        } else {
                            webView.drawPage(canvas, page.pageNumber);
                        }
                        ((PageView) page.view).setImageBitmap(page.bitmap);
                        page.view.invalidate();
                    } else {
                        bitmapRecycler.recycle(value);
                    }
                }
            };
        }
        // Position must lie between 0 and the page count; notifying makes the pager re-query item
        // positions.
        pages.add(position, page);
        notifyDataSetChanged();
    }

    public Page getPage(int position) {
        return pages.get(position);
    }

    public void clearPages() {
        pages.clear();
        notifyDataSetChanged();
    }

    /**
     * Notifying makes the pager re-query positions; pages created afterwards use the new header.
     */
    public void setHeaderView(View headerView) {
        this.headerView = headerView;
        notifyDataSetChanged();
    }
}
