/*
 * Shows a list of feed sections as one flat list with sticky section headers, and inserts ads
 * between their items. sectionStarts maps positions to sections and is rebuilt on every
 * notifyDataSetChanged; adItems maps positions to ad slots. getPositionDelegate turns a position
 * into a delegate that draws it and handles its clicks. Ads are requested when sections are set
 * and when getView first reaches a new furthest position that holds an ad slot; each result comes
 * back through FeedAdapter$AdObserver, which calls findNextAdPosition and putAdItem. Scroll
 * callbacks move the sticky header, pass offsets to item holders and check ad impressions.
 */
package flipboard.boxer.gui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import flipboard.boxer.BoxerApplication;
import flipboard.boxer.gui.item.AdView;
import flipboard.boxer.gui.item.BaseItemViewHolder;
import flipboard.boxer.gui.item.ItemViewFactory;
import flipboard.boxer.gui.section.BaseSection;
import flipboard.boxer.gui.section.FeedSection;
import flipboard.boxer.gui.section.FeedStickyHeaderView;
import flipboard.boxer.gui.section.FranchiseSection;
import flipboard.boxer.gui.section.OffsetableView;
import flipboard.model.Ad;
import flipboard.boxer.model.Item;
import flipboard.boxer.model.ItemGroup;
import flipboard.boxer.network.FlintClient;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.RecycleBin;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

/**
 * The adapter for the feed screen, displaying a vertical ListView backed by a number of FeedSection adapters
 */
public class FeedAdapter extends BaseAdapter implements AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, StickyListHeadersAdapter, StickyListHeadersListView.OnHeaderClickListener,
        StickyListHeadersListView.OnStickyHeaderChangedListener {

    /**
     * Sizes the header RecycleBin only; getViewTypeCount does not use it.
     */
    private static final int NUM_VIEW_TYPES = 3;
    /**
     * getViewTypeCount returns fallbackType + 2, so both this type and adViewType stay below the
     * count, as ListView requires.
     */
    public static final int secondaryViewType = ItemViewFactory.fallbackType + 1;
    static final int adViewType = ItemViewFactory.fallbackType;
    /**
     * Static, so it is shared by every adapter instance, and setSections on any instance clears
     * it.
     */
    static Set<String> trackedImpressions = new HashSet<>();

    private final Context context;

    private List<FeedSection> sections;
    FeedFragment.OnFeedItemClickListener itemClickListener;
    private FeedFragment.OnFeedItemDisplayedListener itemDisplayedListener;

    private OffsetLayout stickyHeaderView;
    /**
     * stickyPosition is the start position of the section whose header is sticky;
     * Integer.MIN_VALUE + 1 is the offset used to move that header far up.
     */
    private int stickyPosition = 0, stickyOffsetY = 0;

    /**
     * Furthest position getView has drawn. New ads go below it, and an ad slot triggers a request
     * only the first time it becomes the furthest.
     */
    private int maxPositionSeen;

    // Ads
    private NavigableMap<Integer, FeedAdapter$AdItem> adItems = new TreeMap<>();
    /**
     * Details of the last loaded ad, sent with the next request. A null event means no ad has
     * loaded since the last reset.
     */
    String impressionValue;
    String impressionEvent;
    long lastAdRequestTime;
    /**
     * Minimum distance in positions between two ads, taken from the last ad.
     */
    int minItemsBeforeAd;

    /**
     * Keys are the first adapter position of each section that has items; floorEntry of a position
     * finds the section that owns it.
     */
    private NavigableMap<Integer, FeedSection> sectionStarts = new TreeMap<>();
    /**
     * Includes ad slots as well as section items.
     */
    private int itemCount = 0;
    /**
     * Header views, filed by class so that sections can reuse them in getHeaderView.
     */
    private RecycleBin<Class> viewRecycler = new RecycleBin<>(NUM_VIEW_TYPES, 5);

    public FeedAdapter(Context context) {
        this.context = context;
    }

    public void setItemClickListener(FeedFragment.OnFeedItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setItemDisplayedListener(FeedFragment.OnFeedItemDisplayedListener listener) {
        itemDisplayedListener = listener;
    }

    @Override
    public int getCount() {
        return itemCount;
    }

    public ItemGroup getItemGroup(int position) {
        return getPositionDelegate(position).getItemGroup();
    }

    @Override
    public Object getItem(int position) {
        return getItemGroup(position);
    }

    /**
     * Returns the position of the start of the section with the given ID.
     * If the ID was not found, returns -1.
     */
    public int findSectionPosition(String id) {
        // Entries are visited in position order, so the first section with a matching id wins.
        if (id != null) {
            for (Map.Entry<Integer, FeedSection> entry: sectionStarts.entrySet()) {
                if (entry.getValue().getSectionId().equals(id)) {
                    return entry.getKey();
                }
            }
        }
        return -1;
    }

    /**
     * Returns the section ID for the section at the given position.
     */
    public String getSectionId(int position) {
        // getSectionAt never returns null; before any section start it returns a new BaseSection.
        FeedSection adapter = getSectionAt(position);
        return adapter.getSectionId();
    }

    public int getPositionInSection(int position) {
        Integer sectionStartPos = sectionStarts.floorKey(position);
        // Ad slots are not subtracted here; e.g. with a section starting at 10 and an ad at 12,
        // position 14 gives 4.
        return sectionStartPos != null ? position - sectionStartPos.intValue() : -1;
    }


    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an ad inserted above an item changes that item's id.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return getPositionDelegate(position).getViewType();
    }

    @Override
    public int getViewTypeCount() {
        return ItemViewFactory.fallbackType + 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        FeedAdapter$PositionDelegate delegate = getPositionDelegate(position);
        // Scrolling back to positions already drawn requests nothing, so each new ad slot asks at
        // most once for the next ad.
        if (maxPositionSeen < position) {
            maxPositionSeen = position;
            if (delegate instanceof FeedAdapter$AdPositionDelegate) {
                requestAd();
            }
        }
        // A new listener for each call binds this position into the click callbacks.
        return delegate.getView(convertView, container, createItemClickListener(position));
    }

    public void setSections(List<FeedSection> sections) {
        AndroidUtil.checkMainThread("FranchiseAdapter:setFeed");
        this.sections = sections;
        // Stored ad positions refer to the old sections, so they are cleared before
        // notifyDataSetChanged rebuilds the index; the request that follows is a first-ad call
        // because impressionEvent is now null.
        clearAdState();
        notifyDataSetChanged();
        requestAd();
    }

    public List<FeedSection> getSections() {
        return sections;
    }

    int findNextAdPosition() {
        // A new ad is placed below everything already drawn.
        int pos = maxPositionSeen + 1;
        int minAdPosition;

        if (adItems.isEmpty()) {
            minAdPosition = 0;
        } else {
            int lastAdPosition = adItems.lastKey();
            // Start after the first section starting at or after the last ad
            Integer nextSectionAfterLastAd = sectionStarts.ceilingKey(lastAdPosition);
            if (nextSectionAfterLastAd == null) { // No more sections, no more ads
                return -1;
            }
            // Either the minimum items after last ad, or immediately after the header of that section
            minAdPosition = Math.max(lastAdPosition + minItemsBeforeAd, nextSectionAfterLastAd.intValue() + 1);
        }

        // Step past any headers after our possible ad positions.
        while (sectionStarts.containsKey(pos)) {
            pos += 1;
        }

        while (sectionStarts.containsKey(minAdPosition)) {
            minAdPosition += 1;
        }

        // Returns -1 when either candidate runs past the end of the list.
        if (!(pos < getCount() && minAdPosition < getCount())) {
            return -1;
        }

        return Math.max(pos, minAdPosition);
    }

    private boolean areNativeAdsEnabled() {
        return BoxerApplication.instance.config.nativeAdsEnabled;
    }

    /**
     * Later requests report the previous ad's impression value, event and time. That value is
     * added to trackedImpressions so the delegates do not report it again. The result is handled
     * by FeedAdapter$AdObserver on the main thread.
     */
    private void requestAd() {
        if (areNativeAdsEnabled()) {
            Observable<Ad> adObservable;
            // A null event means no ad has loaded since the last reset, so the plain first-ad
            // request is used.
            if (impressionEvent == null) {
                adObservable = FlintClient.getInstance().getAd();
            } else {
                adObservable = FlintClient.getInstance().getSubsequentAd(impressionValue, impressionEvent, lastAdRequestTime);
                trackedImpressions.add(impressionValue);
            }
            // The request runs on the io scheduler, and the result comes back on the main thread,
            // where this adapter's state is changed.
            adObservable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new FeedAdapter$AdObserver(this));
        }
    }

    void putAdItem(int position, FeedAdapter$AdItem item) {
        // An ad at a position that is already used replaces the earlier one; notifying rebuilds
        // the index so that the counts include the new slot.
        adItems.put(position, item);
        notifyDataSetChanged();
    }

    private void clearAdState() {
        adItems.clear();
        trackedImpressions.clear();
        maxPositionSeen = 0;
        impressionValue = null;
        impressionEvent = null;
        lastAdRequestTime = 0;
    }

    @Override
    public void notifyDataSetChanged() {
        // The index must be rebuilt before the list is told, because getCount and every position
        // lookup read it.
        rebuildSectionIndex();
        super.notifyDataSetChanged();
    }

    private void rebuildSectionIndex() {

        sectionStarts.clear();
        itemCount = 0;
        if (sections != null) {
            for (FeedSection sectionAdapter : sections) {
                // We skip sections with zero items
                if (sectionAdapter.getCount()  > 0) {
                    sectionStarts.put(itemCount, sectionAdapter);
                    int count = sectionAdapter.getCount();
                    while (count > 0) {
                        // Ads placed inside the range just added extend the section
                        int previousCount = itemCount;
                        itemCount += count;
                        // Ads in the range just added (start excluded, end included) each add one
                        // position, and the loop repeats in case the added positions hold more
                        // ads; e.g. a 10-item section at 0 with an ad at 3 ends at itemCount 11.
                        count = adItems.subMap(previousCount, false, itemCount, true).size();
                    }
                }
            }
        }
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView != null) {
            // The translation is reset before the view goes back to the recycler, so a reused
            // header does not keep an earlier shift.
            convertView.setTranslationY(0f);
            viewRecycler.addToBin(convertView.getClass(), convertView);
        }

        FeedSection sectionAdapter = getSectionAt(position);
        return sectionAdapter.getHeaderView(viewRecycler, parent);
    }

    @Override
    public long getHeaderId(int position) {
        // Header ids are section stable ids, which findSectionPositionById maps back to a start
        // position.
        return getSectionAt(position).getStableId();
    }

    private int findSectionPositionById(long id) {
        for (Map.Entry<Integer, FeedSection> entry: sectionStarts.entrySet()) {
            if (entry.getValue().getStableId() == id) {
                return entry.getKey();
            }
        }
        return -1;
    }


    /**
     * Updates the sticky header state and tells listeners that the top section has changed.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onStickyHeaderChanged(
            StickyListHeadersListView l, View header, int prevPosition, long headerId) {
        AndroidUtil.trace("FeedAdapter:onStickyHeaderChanged");

        if (header != null && header instanceof OffsetableView) {
            int prevStickyPosition = stickyPosition;

            // Only the newly sticky header keeps the sticky styling.
            if (stickyHeaderView instanceof FeedStickyHeaderView) {
                ((FeedStickyHeaderView)stickyHeaderView).setSticky(false);
            }

            if (header instanceof FeedStickyHeaderView) {
                ((FeedStickyHeaderView)header).setSticky(true);
            }

            stickyHeaderView = (OffsetLayout) header;
            stickyPosition = findSectionPositionById(headerId);

            // Moving to a later section starts the new header at offset 0. Moving back moves it
            // far up until updateStickyHeader gives it the first row's top. An equal position
            // leaves the offset as it was.
            if (stickyPosition > prevStickyPosition) {
                stickyOffsetY = 0;
                stickyHeaderView.setOffsetY(stickyOffsetY);
            } else if (stickyPosition < prevStickyPosition) {
                // Move it far up so it does not stay over the next header
                stickyOffsetY = Integer.MIN_VALUE + 1;
                stickyHeaderView.setOffsetYWithMeasure(stickyOffsetY);
            }
        }

        // Posted on every call, even when the header is not an OffsetableView.
        String sectionId = getSectionId(prevPosition);
        BoxerApplication.instance.eventBus.post(new FeedAdapter$TopicChangedEvent(this, sectionId));
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        updateStickyHeader(view);

        // When the sticky section's start is the first visible row, the sticky header's holder
        // also gets that row's top and the list height.
        if (stickyHeaderView != null && view.getChildCount() > 0) {
            if (stickyPosition == view.getFirstVisiblePosition()) {
                View firstChild = view.getChildAt(0);
                applyScrollOffset(stickyHeaderView, firstChild.getTop(), view.getHeight());
            }
        }

        for (int i = 0; i < view.getChildCount(); i++) {
            View nextView = view.getChildAt(i);

            View header = null;
            // Sticky-header rows come wrapped, so the inner item and any header both get the
            // wrapper's top within the list.
            if (nextView instanceof WrapperView) {
                WrapperView wrapperView = (WrapperView) nextView;
                View item = wrapperView.getItem();
                applyScrollOffset(item, wrapperView.getTop(), view.getHeight());
                if (wrapperView.hasHeader()) {
                    header = wrapperView.getHeader();
                    applyScrollOffset(header, wrapperView.getTop(), view.getHeight());
                }
                nextView = item;
            } else {
                applyScrollOffset(nextView, nextView.getTop(), view.getHeight());
            }
            // The unwrapped item is checked, so ads inside a wrapper also get impression checks on
            // every scroll.
            if (nextView instanceof AdView) {
                ((AdView)nextView).checkImpression();
            }
        }
    }

    private void applyScrollOffset(View view, int top, int height) {
        // Views without a holder are skipped.
        BaseItemViewHolder holder = BaseItemViewHolder.getViewHolder(view);
        if (holder != null) {
            holder.setOffsets(top, height);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            updateStickyHeader(view);
        }

        // Displayed items are reported when scrolling stops or a touch drag starts, not during a
        // fling.
        if (itemDisplayedListener != null && (scrollState == SCROLL_STATE_IDLE || scrollState == SCROLL_STATE_TOUCH_SCROLL)) {
            int firstVisibleItem = view.getFirstVisiblePosition();
            int bottom = view.getHeight();
            for (int i = 0; i < view.getChildCount(); i++) {
                final View nextView = view.getChildAt(i);

                // A rough measure to decide if the item is visible:
                // an item counts when more than half of its height is above the bottom.
                if (itemDisplayedListener != null && bottom - nextView.getTop() > nextView.getHeight() * 0.5) {
                    // Child i is position firstVisibleItem + i; ad rows have no group and are
                    // skipped.
                    final ItemGroup itemGroup = getItemGroup(firstVisibleItem + i);
                    if (itemGroup != null) {
                        for (Item item: itemGroup.items) {
                            itemDisplayedListener.onItemDisplayed(item);
                        }
                    }
                }
            }
        }
    }

    private void updateStickyHeader(AbsListView view) {
        if (stickyHeaderView != null && view.getChildCount() > 0) {
            if (stickyPosition == view.getFirstVisiblePosition()) {
                View firstChild = view.getChildAt(0);
                // The header follows the top of its section's first row while that row is the
                // first visible one; otherwise it is moved far up.
                stickyOffsetY = firstChild.getTop();
            } else {
                stickyOffsetY = Integer.MIN_VALUE + 1;
            }
            stickyHeaderView.setOffsetY(stickyOffsetY);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        getPositionDelegate(position).onItemClick(parent, view, id, createItemClickListener(position));
    }

    @Override
    public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId,
                              boolean currentlySticky) {
        // A header click hands the header view and the current listener to the owning section.
        getSectionAt(itemPosition).setHeaderListener(header, itemClickListener);
    }

    private FeedFragment.OnFeedItemClickListener createItemClickListener(final int position) {
        return new FeedAdapter$PositionClickListener(this, position);
    }

    private FeedSection getSectionAt(int position) {
        Map.Entry<Integer, FeedSection> sectionEntry = sectionStarts.floorEntry(position);
        // With no section at or before the position, e.g. no sections at all, a new BaseSection is
        // returned so that callers never get null.
        if (sectionEntry != null) {
            return sectionEntry.getValue();
        }
        return new BaseSection(context);
    }

    private FeedAdapter$PositionDelegate getPositionDelegate(int position) {
        Map.Entry<Integer, FeedSection> sectionEntry = sectionStarts.floorEntry(position);
        if (sectionEntry != null) {
            int sectionPosition = position - sectionEntry.getKey();
            // Ad slots between the section start and this position are subtracted; e.g. start 10,
            // ads at 12 and 14, position 16 gives 6 - 2 = 4.
            int adsBefore = adItems.subMap(sectionEntry.getKey(), position).size();
            sectionPosition -= adsBefore;

            if (adItems.containsKey(position)) {
                // Outside franchise sections an ad shows its top divider; inside them it does so
                // only when the item index it takes would be a full-width item.
                boolean isFirst = true;
                FeedSection section = sectionEntry.getValue();
                if (section instanceof FranchiseSection) {
                    isFirst = ((FranchiseSection) section).isFullWidthItem(sectionPosition);
                }
                return new FeedAdapter$AdPositionDelegate(adItems.get(position), isFirst);
            } else {
                return new FeedAdapter$SectionPositionDelegate(sectionEntry.getValue(), sectionPosition);
            }
        } else {
            // Positions before any section start map to index 0 of a new BaseSection.
            return new FeedAdapter$SectionPositionDelegate(new BaseSection(context), 0);
        }
    }
}
