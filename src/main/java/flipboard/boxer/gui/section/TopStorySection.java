/*
 * Feed section that pulls the first briefing item out as a cover header and appends a publisher
 * grid after the inherited groups. setBriefing splits off the top item and filters the rest before
 * passing them to the parent. getItemGroup, getHeaderView and setHeaderListener then serve that
 * top item, while getCount adds one slot at the end that getView fills with a lazily built
 * PublisherView. The section listens on the application bus and as a PublisherManager observer,
 * and both paths reload the grid's publishers through refreshPublishers. Cover views it hands out
 * are tracked weakly so that onDetach can refresh their network state.
 */
package flipboard.boxer.gui.section;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import flipboard.boxer.BoxerApplication;
import flipboard.boxer.app.R;
import flipboard.boxer.gui.FeedFragment;
import flipboard.boxer.gui.PublisherActivity;
import flipboard.boxer.gui.PublisherView;
import flipboard.boxer.gui.item.CoverView;
import flipboard.boxer.model.Briefing;
import flipboard.boxer.model.Item;
import flipboard.boxer.model.ItemGroup;
import flipboard.boxer.model.Publisher;
import flipboard.boxer.model.PublisherResponse;
import flipboard.boxer.settings.PublisherManager;
import flipboard.boxer.settings.ReadStateManager;
import flipboard.toolbox.RecycleBin;
import flipboard.toolbox.usage.UsageEvent;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public class TopStorySection extends FranchiseSection implements PublisherView
        .OnPublisherItemClickListener, PublisherManager.PublisherObserver {

    /**
     * Placeholder value that lets the WeakHashMap below act as a weak set of cover views.
     */
    private static final Object PRESENT_VALUE = new Object();

    /**
     * First item of the last briefing passed to setBriefing; null until then.
     */
    private Item topItem;
    /**
     * Every CoverView returned by getHeaderView, held by weak keys so dropped views can be
     * collected without explicit removal.
     */
    private WeakHashMap<CoverView, Object> coverViews = new WeakHashMap<>();

    public TopStorySection(Context context) {
        super(context);
        // Registering here is what routes the two @Subscribe handlers below, while the
        // PublisherManager registration feeds the onUpdate callbacks.
        Bus bus = BoxerApplication.instance.bus;
        bus.register(this);

        PublisherManager.getInstance().addObserver(this);
    }

    @Override
    public void setBriefing(Briefing briefing, int estimatedItemCount) {
        // The removals below are made on the result of copy(), not on the argument.
        briefing = briefing.copy();
        // The first item becomes the header, so the briefing must hold at least one item, since
        // remove(0) throws on an empty list.
        topItem = briefing.items.remove(0);

        // Video items without a derived YouTube id are dropped, e.g. [A, B(video, no id), C]
        // leaves topItem A and list [C]. They are collected first and removed after the loop,
        // because removing while iterating would throw ConcurrentModificationException.
        List<Item> itemsToRemove = new LinkedList<>();
        for (Item item : briefing.items) {
            if (item.video != null) {
                if (item.youTubeId == null) {
                    itemsToRemove.add(item);
                }
            }
        }
        briefing.items.removeAll(itemsToRemove);
        super.setBriefing(briefing, estimatedItemCount);
    }

    @Override
    public String getSectionId() {
        return "briefing";
    }

    @Override
    public int getCount() {
        // One extra slot after the inherited positions holds the publisher grid, e.g. 5 parent
        // positions give 6, with position 5 being the grid.
        return super.getCount() + 1;
    }

    @Override
    public ItemGroup getItemGroup(int position) {
        ItemGroup group = super.getItemGroup(position);
        // At position 0 a fresh group is built and returned, so the parent's own group object is
        // left unchanged; e.g. a parent group [C, D] yields the top item followed by C and D.
        if (position == 0) {
            if (topItem != null && group != null) {
                // The first group leads with the top item
                ItemGroup topGroup = new ItemGroup(topItem);
                topGroup.items.addAll(group.items);
                group = topGroup;
            }
        }
        return group;
    }

    @Override
    public View getHeaderView(RecycleBin<Class> recycleBin, ViewGroup parent) {
        View view;
        if (topItem != null) {
            // Reuse a recycled CoverView when the bin has one, else build one through the view
            // factory.
            CoverView cover = recycleBin.removeFromBin(CoverView.class, CoverView.class);
            if (cover == null) {
                cover = getViewFactory().createCoverView(getContext(), parent);
            }
            view = cover;
            cover.setItem(topItem);
            // Reset the offset, since a recycled cover may still carry one from earlier use.
            cover.setOffsetY(0);
            // Recorded so onDetach can reach it later.
            coverViews.put(cover, PRESENT_VALUE);
        } else {
            view = super.getHeaderView(recycleBin, parent);
        }
        return view;
    }

    @Override
    public void setHeaderListener(View view, FeedFragment.OnFeedItemClickListener listener) {
        // Acts only when a listener and a top item exist and the view is the cover; a true result
        // from the listener makes the cover show the top item's stored read state.
        if (listener != null && topItem != null && view instanceof CoverView) {
            CoverView cover = (CoverView) view;
            if (listener.onItemClicked(topItem, cover, 0, cover.getSplitLocation())) {
                cover.setItemReadState(ReadStateManager.getItemState(topItem));
            }
        }
    }

    @Override
    protected boolean shouldShowTopic() {
        return true;
    }

    private boolean isPublisherPosition(int position) {
        // True only for the extra last slot added by getCount.
        return (position == getCount() - 1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, FeedFragment.OnFeedItemClickListener listener) {
        // The grid is built on the first request and the same view is returned afterwards,
        // ignoring convertView.
        if (isPublisherPosition(position)) {
            if (publisherView == null) {
                groupItems();
            }
            return publisherView;
        }
        return super.getView(position, convertView, parent, listener);
    }

    PublisherView publisherView;

    private void groupItems() {
        publisherView = new PublisherView(getContext());
        publisherView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams
                .MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The publisher set is read now. setPublishers is posted to the view's queue and skipped
        // when the set is null or empty, while the item count is set immediately.
        final Set<Publisher> publishers = PublisherManager.getInstance().getPublishers();
        publisherView.post(new Runnable() {
            @Override
            public void run() {
                if (publishers != null && publishers.size() != 0) {
                    publisherView.setPublishers(publishers);
                }
            }
        });
        publisherView.setOnPublisherItemClickListener(this);
        Resources resources = getContext().getResources();
        int paddingHorizontal = resources.getDimensionPixelSize(R.dimen
                .publisher_area_padding_left_right);
        int paddingTop = resources.getDimensionPixelSize(R.dimen.publisher_area_padding_top);
        int paddingBottom = resources.getDimensionPixelSize(R.dimen.publisher_area_padding_bottom);
        publisherView.setPadding(paddingHorizontal, paddingTop, paddingHorizontal,
                paddingBottom);
        int hItemDistance = resources.getDimensionPixelSize(R.dimen.publisher_area_item_distance);
        publisherView.setHorizontalItemDistance(hItemDistance);

        int itemHeight = resources.getDimensionPixelSize(R.dimen.publisher_area_item_height);
        publisherView.setItemHeight(itemHeight);

        // Vertical spacing reuses the horizontal dimension.
        int vItemDistance = hItemDistance;
        publisherView.setVerticalItemDistance(vItemDistance);
        if(publishers != null) {
            publisherView.setItemCount(publishers.size());
        }
    }

    private void refreshPublishers() {
        // Does nothing until the grid exists; cached bitmaps are cleared before the current
        // publisher set is loaded.
        if (publisherView != null) {
            publisherView.clearBitmapCache();
            Set<Publisher> publishers = PublisherManager.getInstance().getPublishers();
            publisherView.setPublishers(publishers);
        }
    }

    /**
     * Both bus events simply reload the grid.
     */
    @com.squareup.otto.Subscribe
    public void onPublisherFollowStateChanged(PublisherActivity.PublisherFollowStateChanged
                                                      event) {
        refreshPublishers();
    }

    @Subscribe
    public void onPublisherDataChanged(PublisherManager.PublisherFollowedDataChangedEvent event) {
        refreshPublishers();
    }

    @Override
    public void onItemClick(PublisherView.PublisherInfo info) {
        String cachedArticleTitle = info.title;
        String feed = info.feed;
        Log.d("FranchiseSection", "onItemClick info=" + cachedArticleTitle
                + ";feed=" + feed);
        // Both title and feed are required; a click on an entry missing either is ignored.
        if (TextUtils.isEmpty(cachedArticleTitle) || TextUtils.isEmpty(feed)) {
            return;
        }

        // The section's context must be an Activity or this cast throws ClassCastException.
        Activity activity = (Activity) getContext();

        Intent intent = new Intent(activity, PublisherActivity.class);
        intent.putExtra("extra_publisher_feed", feed);
        intent.putExtra("extra_publisher_name",cachedArticleTitle);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_up, R.anim.nothing);

        // Records entering the publisher's section, with nav_from "toc" and the feed as section
        // id.
        UsageEvent usageEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent
                .EventCategory.section);
        usageEvent.set(UsageEvent.CommonEventData.nav_from, "toc");
        usageEvent.set(UsageEvent.CommonEventData.section_id, feed);
        usageEvent.submit();
    }

    /**
     * The start and success callbacks do nothing; only a successful finish for a followed feed
     * refreshes the grid.
     */
    @Override
    public void onUpdateStarted(String feedId) {

    }

    @Override
    public void onUpdateFinished(String feedId, boolean succeeded) {
        if (succeeded) {
            PublisherManager manager = PublisherManager.getInstance();

            if (manager.isFollowing(feedId)) {
                refreshPublishers();
            }
        }
    }

    @Override
    public void onUpdateSucceeded(String feedId, PublisherResponse response) {

    }

    @Override
    public void onDetach() {
        // Parent detach runs first, then every tracked cover still alive is refreshed.
        super.onDetach();

        // Refresh every cover view this section has handed out
        for (CoverView coverView : coverViews.keySet()) {
            coverView.refreshNetworkState();
        }
    }
}
