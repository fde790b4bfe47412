package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * A view pager that can drive a second one: while sync is on, the linked pager scrolls to the
 * same fraction of a page as this one, so the two move together.
 */
public class SyncedViewPager extends ViewPager {
    private SyncedViewPager linkedPager;
    private boolean syncEnabled;

    public SyncedViewPager(Context context) {
        super(context);
    }

    public SyncedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(SyncedViewPager viewPager) {
        linkedPager = viewPager;
    }

    public void setSyncEnabled(boolean syncEnabled) {
        this.syncEnabled = syncEnabled;
    }

    @Override
    protected void onPageScrolled(int position, float offset, int offsetPixels) {
        super.onPageScrolled(position, offset, offsetPixels);
        if (syncEnabled && linkedPager != null) {
            int pageWidth = linkedPager.getWidth() - linkedPager.getPaddingLeft() - linkedPager.getPaddingRight() + linkedPager.getPageMargin();
            linkedPager.scrollTo((int) ((position + offset) * pageWidth), linkedPager.getScrollY());
        }
    }
}
