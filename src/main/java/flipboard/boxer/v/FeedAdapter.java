package flipboard.boxer.v;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;

import flipboard.boxer.app.R;
import flipboard.flip.FlipPagerAdapter;

/**
 * The flip pages of the briefing. Each page is a PageView laid out for its number of items; its topic header shows
 * on the first page of each topic.
 */
public abstract class FeedAdapter extends FlipPagerAdapter {
    final Context context;
    final ItemClickListener itemClickListener;
    List<Page> pages = Collections.emptyList();

    FeedAdapter(Context context, ItemClickListener itemClickListener) {
        this.context = context;
        this.itemClickListener = itemClickListener;
    }

    public void setPages(List<Page> pages) {
        this.pages = pages;
        notifyDataSetChanged();
    }

    PageView createPageView(ViewGroup parent, int index) {
        Page page = pages.get(index);
        int size = page.items.size();
        int layout = size == 1 ? R.layout.v_page_one : size == 2 ? R.layout.v_page_two : R.layout.v_page_three;
        PageView pageView = (PageView) LayoutInflater.from(context).inflate(layout, parent, false);
        boolean firstOfTopic = index == 0 || !pages.get(index - 1).topic.id.equals(page.topic.id);
        pageView.bindPage(page, firstOfTopic, false, false, itemClickListener);
        return pageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        recycle((View) object);
    }

    /** Returns the item views of a page that is gone to the pool. */
    abstract void recycle(View page);

    /**
     * setPages replaces every page, so each old page view is gone (-2, built again where needed); the over-flip page,
     * where an empty list left the flip view, gives way to the first page once there is one.
     */
    @Override
    public int getItemPosition(Object object) {
        return object instanceof flipboard.flip.PageWrapper && getCount() > 0 ? 0 : -2;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
