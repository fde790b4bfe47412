/*
 * Forwards every call for one feed position to the section that owns it, using the index within
 * that section. The adapter computes that index by subtracting the section start and any ads
 * placed before the position, so the section never counts ad slots. Clicks and views get the
 * section index, not the adapter position.
 */
package flipboard.boxer.gui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import flipboard.boxer.gui.section.FeedSection;
import flipboard.boxer.model.ItemGroup;

class FeedAdapter$SectionPositionDelegate implements FeedAdapter$PositionDelegate {
    FeedSection section;
    /**
     * Index in the section with ads left out; e.g. a section starting at 10 with an ad at 12 gives
     * adapter position 14 the index 3.
     */
    int position;

    FeedAdapter$SectionPositionDelegate(FeedSection feedSection, int i) {
        this.section = feedSection;
        this.position = i;
    }

    @Override // flipboard.boxer.gui.FeedAdapter$PositionDelegate
    public int getViewType() {
        return this.section.getItemViewType(this.position);
    }

    @Override // flipboard.boxer.gui.FeedAdapter$PositionDelegate
    public ItemGroup getItemGroup() {
        return this.section.getItemGroup(this.position);
    }

    @Override // flipboard.boxer.gui.FeedAdapter$PositionDelegate
    public View getView(View view, ViewGroup viewGroup, FeedFragment.OnFeedItemClickListener onFeedItemClickListener) {
        return this.section.getView(this.position, view, viewGroup, onFeedItemClickListener);
    }

    @Override // flipboard.boxer.gui.FeedAdapter$PositionDelegate
    public void onItemClick(AdapterView<?> adapterView, View view, long id, FeedFragment.OnFeedItemClickListener onFeedItemClickListener) {
        this.section.onItemClick(adapterView, view, this.position, id, onFeedItemClickListener);
    }
}
