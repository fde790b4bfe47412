/*
 * Pairs consecutive pages of the inherited page list into one pager item: item n inflates a
 * wrapper holding page 2n on its left side and page 2n+1, when it exists, on its right.
 */
package flipboard.boxer.v;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import flipboard.boxer.app.R;

/**
 * Two pages a flip, side by side on the two screens of the device (a PageWrapper's left and right page).
 */
public class FullScreenFeedAdapter extends FeedAdapter {
    public FullScreenFeedAdapter(Context context, ItemClickListener itemClickListener) {
        super(context, itemClickListener);
    }

    @Override
    public int getCount() {
        // Rounds up so an odd last page still gets an item: 5 pages give (5+1)/2 = 3 items, the
        // third with an empty right side.
        return (pages.size() + 1) / 2;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PageWrapper wrapper = (PageWrapper) LayoutInflater.from(context).inflate(R.layout.v_page_wrapper, container, false);
        wrapper.leftPage.addView(createPageView(wrapper.leftPage, position * 2));
        // False only for the last item when the page count is odd.
        if (position * 2 + 1 < pages.size()) {
            wrapper.rightPage.addView(createPageView(wrapper.rightPage, position * 2 + 1));
        }
        container.addView(wrapper);
        return wrapper;
    }

    @Override
    void recycle(View page) {
        for (FrameLayout side : new FrameLayout[]{((PageWrapper) page).leftPage, ((PageWrapper) page).rightPage}) {
            // A side can be empty (see instantiateItem), so only a filled side has a page view to
            // recycle.
            if (side.getChildCount() > 0) {
                ((PageView) side.getChildAt(0)).recycleViews();
            }
        }
    }
}
