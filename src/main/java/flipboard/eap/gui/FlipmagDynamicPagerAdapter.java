/*
 * Pager adapter whose items are the views themselves, kept in a list in page order. addView only
 * inserts into the list, and the pager sees the change after notifyDataSetChanged. setPager
 * detaches the adapter, empties the list and reattaches it, so the pager starts with no pages.
 */
package flipboard.eap.gui;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

class FlipmagDynamicPagerAdapter extends PagerAdapter {

    private ArrayList<View> views = new ArrayList<>();

    @Override
    public int getItemPosition(Object object) {
        int index = this.views.indexOf(object);

        // Views no longer in the list report POSITION_NONE, so the pager removes them on the next
        // notifyDataSetChanged.
        if (index == -1)
            return POSITION_NONE;
        else
            return index;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = views.get(position);
        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view is looked up by position in the current list.
        container.removeView(views.get(position));
    }

    @Override
    public int getCount() {
        return this.views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public int addView(View v, int position) {
        views.add(position, v);
        return position;
    }

    public void setPager(EapVerticalViewPager pager) {
        pager.setAdapter(null);
        views.clear();
        pager.setAdapter(this);
    }

    public View getView(int position) {
        return views.get(position);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < views.size();
    }
}
