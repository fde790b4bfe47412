/*
 * Maps each page of the inherited list to one pager item; the page view itself is added to the
 * pager and returned as that item's key, so recycling casts it straight back.
 */
package flipboard.boxer.v;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * One page a flip.
 */
public class PhoneFeedAdapter extends FeedAdapter {
    public PhoneFeedAdapter(Context context, ItemClickListener itemClickListener) {
        super(context, itemClickListener);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PageView pageView = createPageView(container, position);
        container.addView(pageView);
        return pageView;
    }

    @Override
    void recycle(View page) {
        ((PageView) page).recycleViews();
    }
}
