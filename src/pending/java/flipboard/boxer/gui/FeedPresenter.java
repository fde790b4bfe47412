/*
 * Drives the briefing feed list. The constructor inflates the feed layout, binds its views,
 * connects a FeedAdapter to the sticky-header list and shows any feed that DataCache already
 * holds, then listens to DataCache for later loads and failures. bindFeed turns a FeedResponse
 * into header, item, sports and end-card sections and then restores the remembered scroll anchor.
 * FeedScrollHandler records that anchor and the visible topic during scrolling, and the adapter
 * callbacks open items, handle ad clicks and log display events once per URL or topic. onDestroy
 * reverses the registrations made by the constructor.
 */
package flipboard.boxer.gui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import flipboard.ads.VastUtil;
import flipboard.boxer.BoxerApplication;
import flipboard.boxer.app.R;
import flipboard.boxer.data.DataCache;
import flipboard.boxer.data.ReadTracker;
import flipboard.boxer.model.BoxerItem;
import flipboard.boxer.model.Briefing;
import flipboard.boxer.model.EndCard;
import flipboard.boxer.model.FeedResponse;
import flipboard.boxer.model.ItemGroup;
import flipboard.boxer.model.SportsResponse;
import flipboard.boxer.model.util.BriefingConversionHelper;
import flipboard.boxer.gui.section.EndCardSection;
import flipboard.boxer.gui.section.FeedHeaderSection;
import flipboard.boxer.gui.section.FeedItemSection;
import flipboard.boxer.gui.section.FeedSection;
import flipboard.boxer.gui.section.SportsFeedSection;
import flipboard.io.ConnectivityEvent;
import flipboard.model.Ad;
import flipboard.service.AdHelper;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.NetworkUtil;
import flipboard.toolbox.reactive.SilentSubscriber;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ActivityUtil;
import flipboard.util.ItemActions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class FeedPresenter implements FeedAdapter.ItemListener, FeedAdapter.DisplayListener {
    private final BoxerActivity activity;
    final View rootView;
    /**
     * Connectivity subscription created in the constructor; onDestroy unsubscribes it.
     */
    private final Subscription subscription;
    /**
     * ButterKnife fills these view fields from rootView in the constructor, and unbind in
     * onDestroy sets them back to null, which is why the error display checks them.
     */
    @BindView
    public View emptyView;
    @BindView
    public ProgressBar emptySpinner;
    @BindView
    public View networkErrorDialog;
    @BindView
    public NoInterceptStickyListHeadersListView feedListView;
    @BindView
    public ViewGroup feedContainer;
    /**
     * Works on the inner list; onDestroy cancels its pending task.
     */
    ScrollTracker scrollTracker;
    protected FeedAdapter feedAdapter;
    /**
     * Topic id to scroll to once loading has stopped; cleared after the scroll it triggers.
     */
    String pendingSection;
    /**
     * Looked up from networkErrorDialog the first time the error is shown, then reused.
     */
    private TextView networkErrorMessage;
    private Button positiveButton;
    /**
     * Acts both as the list's scroll listener and as a ScrollStateRegistry client.
     */
    private FeedScrollHandler scrollListener = new FeedScrollHandler();
    /**
     * Updates the UI when DataCache reports its results.
     */
    DataCache.Listener itemListener = new DataCache.Listener() {
        // Nothing is done when a load starts.
        @Override
        public void onStarted() {
        }

        // The error dialog appears only when the load failed and the adapter has no rows, so a
        // failed refresh over a feed already on screen leaves that feed visible.
        @Override
        public void onLoadFinished(boolean success) {
            if (!success && feedAdapter.getCount() == 0) {
                d.f_2.b(1, TimeUnit.SECONDS).a(AndroidSchedulers.mainThread())
                    .c(new Action1<Long>() {
                        @Override
                        public void call(Long n) {
                            // The views are null here if onDestroy has already unbound them, and
                            // then nothing is shown. Otherwise the message and button are looked
                            // up once with their typeface reset to the default, and the dialog is
                            // made visible and faded to full alpha.
                            if (emptySpinner != null && networkErrorDialog != null) {
                                emptySpinner.setVisibility(View.GONE);
                                if (networkErrorMessage == null) {
                                    networkErrorMessage = (TextView) networkErrorDialog.findViewById(R.id.networkErrorMessage);
                                    networkErrorMessage.setTypeface(null);
                                }
                                if (positiveButton == null) {
                                    positiveButton = (Button) networkErrorDialog.findViewById(R.id.positiveButton);
                                    positiveButton.setTypeface(null);
                                }
                                networkErrorDialog.setVisibility(View.VISIBLE);
                                networkErrorDialog.animate().alpha(1);
                            }
                        }
                    });
            }
            // Runs after every finish, successful or not, so a section requested while loading is
            // scrolled to once loading stops; pendingSection is cleared so the scroll happens
            // once.
            feedListView.post(new Runnable() {
                @Override
                public void run() {
                    if (!DataCache.getInstance().isLoading() && pendingSection != null) {
                        scrollToSection(pendingSection, false);
                        pendingSection = null;
                    }
                }
            });
        }

        // Each newly loaded feed rebuilds all sections.
        @Override
        public void onFeedLoaded(final FeedResponse feedResponse, final SportsResponse sportsResponse) {
            bindFeed(feedResponse, sportsResponse);
        }
    };
    long lastLoadTime;
    /**
     * Incremented by onItemOpened and onItemDisplayed.
     */
    int openedItemCount, displayedItemCount = 0;
    /**
     * Link URLs and topic ids already logged, so each is reported at most once per presenter.
     */
    HashSet<String> displayedItemUrls = new HashSet<>();
    HashSet<String> readMoreSectionIds = new HashSet<>();
    private Unbinder unbinder;
    /**
     * Topic of the anchor item, used when no row still holds an item with the anchor hash.
     */
    private String scrollAnchorTopicId = null;
    /**
     * Hash of the link URL of the anchor item, used to restore the scroll position.
     */
    Integer scrollAnchorHash = null;

    /**
     * The layout is inflated without attaching it to parent. The DataCache listener is added
     * before the cached feed is read, and a cached feed is bound at once so rows can appear before
     * the next load finishes.
     */
    public FeedPresenter(BoxerActivity activity, ViewGroup parent) {
        this.activity = activity;
        rootView = activity.getLayoutInflater().inflate(R.layout.fragment_feed, parent, false);
        unbinder = ButterKnife.bind(this, rootView);

        // The tracker and the adapter both use the wrapped inner list rather than the
        // sticky-header wrapper.
        scrollTracker = new ScrollTracker(activity, feedListView.getWrappedList());
        feedAdapter = new FeedAdapter(this.activity, feedListView.getWrappedList());
        feedAdapter.clickListener = this;
        feedAdapter.displayListener = this;

        // Besides supplying the rows, the adapter handles item clicks, sticky-header changes and
        // header clicks.
        feedListView.setEmptyView(emptyView);
        feedListView.setAdapter(feedAdapter);
        feedListView.setOnItemClickListener(feedAdapter);
        feedListView.setOnStickyHeaderChangedListener(feedAdapter);
        feedListView.setOnHeaderClickListener(feedAdapter);
        DataCache.getInstance().addListener(itemListener);

        FeedResponse response = DataCache.getInstance().getFeed();
        // Sports data comes from the cache store under the key sports and may be null, in which
        // case a sports briefing is built as a plain item section.
        SportsResponse sportsResponse = DataCache.getInstance().store.get("sports", SportsResponse.class);
        if (response != null) {
            bindFeed(response, sportsResponse);
        }

        if (activity.hideScrollBars) {
            feedListView.setVerticalScrollBarEnabled(false);
        }
        // The spinner is shown only when the device is connected.
        if (NetworkUtil.isConnected((Context) activity)) {
            emptySpinner.setVisibility(View.VISIBLE);
        }

        ScrollStateRegistry.instance.register(scrollListener);
        feedListView.setOnScrollListener(scrollListener);
        BoxerApplication.getInstance().bus.register(this);

        // Every connectivity change is passed to each current section; sections is null-checked
        // because the adapter may hold none, as after onReset.
        subscription = FlipboardManager.getInstance().getNetworkManager().events
            .observe()
            .b(new Action1<ConnectivityEvent>() {
                @Override
                public void call(ConnectivityEvent notice) {
                    if (feedAdapter.sections != null) {
                        for (FeedSection section : feedAdapter.sections) {
                            section.onConnectivityChanged();
                        }
                    }
                }
            })
            .a(new SilentSubscriber());
    }

    /**
     * Fades the error dialog out and hides it only when the fade ends, shows the spinner and asks
     * DataCache to load again with false.
     */
    @OnClick
    void retry() {
        networkErrorDialog.animate().alpha(0).withEndAction(new Runnable() {
            @Override
            public void run() {
                networkErrorDialog.setVisibility(View.GONE);
            }
        });
        emptySpinner.setVisibility(View.VISIBLE);
        DataCache.getInstance().load(false);
    }

    /**
     * savedKey is cleared before the client leaves the registry, and the same loop also drops weak
     * references whose targets are gone. The DataCache listener is removed before unbinding, so
     * later load results are not bound into cleared views.
     */
    public void onDestroy() {
        BoxerApplication.getInstance().bus.unregister(this);
        ScrollStateRegistry registry = ScrollStateRegistry.instance;
        ScrollStateRegistry.Client client = scrollListener;
        client.savedKey = null;
        // Drop this client and any cleared references from the registry
        Iterator iterator = registry.clients.iterator();
        while (iterator.hasNext()) {
            WeakReference reference = (WeakReference) iterator.next();
            if (reference.get() == null || reference.get() == client) {
                iterator.remove();
            }
        }
        DataCache.getInstance().removeListener(itemListener);
        feedAdapter.notifyDataSetChanged();
        unbinder.unbind();
        ScrollTracker tracker = scrollTracker;
        if (tracker.pendingTask != null) {
            tracker.pendingTask.cancel();
            tracker.pendingTask = null;
        }
        subscription.unsubscribe();
    }

    /**
     * Needs at least one briefing, since entry 0 always becomes the header section; each later
     * briefing i becomes a section bound with index i. For example, four briefings plus an end
     * card give a header, three item sections and an end-card section, five in all.
     */
    private void bindFeed(FeedResponse response, SportsResponse sportsResponse) {
        if (activity != null) {
            List<FeedSection> feedSections = new ArrayList<>();

            FeedHeaderSection headerSection = new FeedHeaderSection(activity);
            headerSection.bind(response.feed.get(0), 0);
            feedSections.add(headerSection);

            for (int i = 1; i < response.feed.size(); i++) {
                Briefing briefing = response.feed.get(i);
                FeedItemSection feedSection;
                // A sports briefing gets the sports section only when sports data was cached;
                // otherwise it becomes an ordinary item section.
                if ("sports".equals(briefing.topic.id) && sportsResponse != null) {
                    feedSection = new SportsFeedSection(activity, sportsResponse);
                    feedSection.bind(briefing, i);
                } else {
                    feedSection = new FeedItemSection(activity);
                    feedSection.bind(briefing, i);
                }
                feedSections.add(feedSection);
            }
            if (response.endcard != null) {
                EndCardSection endCardSection = new EndCardSection(activity);
                endCardSection.endCard = response.endcard;
                feedSections.add(endCardSection);
            }

            feedAdapter.setSections(feedSections);
            // Restoring runs after setSections so that the positions it searches belong to the new
            // sections.
            restoreScrollPosition();

            // Schedule a scroll to pending tab after the feed is loaded
            feedListView.post(new Runnable() {
                @Override
                public void run() {
                    if (!DataCache.getInstance().isLoading() && pendingSection != null) {
                        scrollToSection(pendingSection, false);
                        pendingSection = null;
                    }
                }
            });
        }
    }

    /**
     * Scrolls back to the saved anchor item, or else to its topic.
     */
    private void restoreScrollPosition() {
        // Nothing happens without a saved anchor hash. Rows are scanned in order and the first
        // item whose link URL hash matches wins; the list then selects the nearest header at or
        // before that row, or the row after it when there is none. For example, a match at row 7
        // with headers at 0 and 5 selects 5, since 7 - (7 - 5) is 5; with no header at or below 7,
        // 7 - (-1) selects 8.
        if (scrollAnchorHash != null) {
            boolean found = false;
            for (int i = 0; !found && i < feedAdapter.getCount(); i++) {
                ItemGroup item = feedAdapter.getItemGroup(i);
                if (item != null) {
                    for (BoxerItem subItem : item.items) {
                        if (subItem.linkURL != null && scrollAnchorHash.intValue() == subItem.linkURL.hashCode()) {
                            Integer headerPosition = feedAdapter.headerPositions.floorKey(i);
                            feedListView.setSelection(i - (headerPosition != null ? i - headerPosition.intValue() : -1));
                            found = true;
                            break;
                        }
                    }
                }
            }
            // Falls back to the topic position only when no hash matched and a topic id was saved.
            if (!found && !TextUtils.isEmpty(scrollAnchorTopicId)) {
                int scrollToPosition = feedAdapter.getPositionForTopic(scrollAnchorTopicId);
                feedListView.setSelection(scrollToPosition);
            }
        }
    }

    /**
     * Position 0 scrolls to the top. A position inside the adapter is scrolled to with an offset
     * of the minimum minus the maximum header height, for example 56 - 120 = -64 pixels. Any other
     * position, negative or past the last row, is ignored.
     */
    final void scrollToSection(String sectionId, final boolean smooth) {
        final int scrollToPosition = feedAdapter.getPositionForTopic(sectionId);
        if (scrollToPosition == 0) {
            if (smooth) {
                feedListView.smoothScrollTo(0, 0);
            } else {
                feedListView.setSelection(0);
            }
        } else if (scrollToPosition > 0 && scrollToPosition < feedAdapter.getCount()) {
            int maxHeaderHeight = activity.getResources().getDimensionPixelSize(R.dimen.header_height_max);
            int minHeaderHeight = activity.getResources().getDimensionPixelSize(R.dimen.header_height_min);
            int offset = minHeaderHeight - maxHeaderHeight;

            if (smooth) {
                feedListView.smoothScrollTo(scrollToPosition, offset);
            } else {
                // The jump is followed by a posted sticky-header update, so the header is redrawn
                // only after the jump has been handled.
                feedListView.jumpTo(scrollToPosition, offset);
                // redraws the sticky header
                feedListView.post(new Runnable() {
                    @Override
                    public void run() {
                        feedAdapter.updateStickyHeader(feedListView.getWrappedList());
                    }
                });
            }
        }
    }

    /**
     * Returns to the top and clears the sections with null, which the connectivity handler
     * tolerates through its null check.
     */
    @com.f.a.h
    public void onReset(FeedActivity.ResetEvent reset) {
        feedListView.setSelection(0);
        feedAdapter.setSections(null);
    }

    // Analytics

    static void logHomeScreenEntered() {
        // Logged by the scroll handler each time the topic in the middle of the visible rows
        // changes.
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.section);
        event.set(UsageEvent.CommonEventData.section_id, "home_screen");
        event.submit();
    }

    /**
     * Items without a link URL are never logged or counted. duration is the item's age in
     * milliseconds at display time and is sent only when positive and below 10368000000 ms, that
     * is 120 days; an item dated in the future is still logged, just without a duration.
     */
    @Override
    public void onItemDisplayed(BoxerItem item, String subsection) {
        if (item.linkURL != null && !displayedItemUrls.contains(item.linkURL)) {
            displayedItemUrls.add(item.linkURL);
            long duration = System.currentTimeMillis() - item.dateCreated;
            UsageEvent event = UsageEvent.create(UsageEvent.EventAction.display_item, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.url, item.linkURL)
                .set(UsageEvent.CommonEventData.target_id, item.topic.id)
                .set(UsageEvent.CommonEventData.nav_from, subsection)
                .set(UsageEvent.CommonEventData.item_type, item.type);
            // Send duration only if vaguely reasonable
            if (duration > 0 && duration < 10368000000L) {
                event.set(UsageEvent.CommonEventData.duration, duration);
            }
            event.submit();
            displayedItemCount++;
        }
    }

    @Override
    public void onReadMoreDisplayed(String topicID) {
        if (!readMoreSectionIds.contains(topicID)) {
            readMoreSectionIds.add(topicID);
            UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, "briefing_read_more")
                .set(UsageEvent.CommonEventData.target_id, topicID)
                .submit();
        }
    }

    @Override
    public boolean onAdClicked(Ad ad, View view) {
        if (NetworkUtil.isConnected((Context) activity)) {
            String scrubUrl = null;
            if ("native".equals(ad.ad_type) && ad.item != null) {
                scrubUrl = ad.item.getSourceURL();
            } else if ("video".equals(ad.ad_type) && ad.item != null) {
                scrubUrl = VastUtil.getClickThroughUrl(ad.item.getVAST());
            }
            if (ad.item != null && scrubUrl != null) {
                AdHelper.handleClick(activity, null, ad, scrubUrl);
                return true;
            }
        } else {
            Toast.makeText(activity, R.string.network_not_available, Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    @Override
    public boolean onItemOpened(BoxerItem item, String subsection) {
        if (NetworkUtil.isConnected((Context) activity)) {
            ActivityUtil.openItem(activity, BriefingConversionHelper.convertBriefingItemToFlipboardItem(item), subsection);
            activity.overridePendingTransition(R.anim.slide_up, R.anim.nothing);
            ReadTracker.getInstance().markRead(item);
            openedItemCount++;
            return true;
        } else {
            Toast.makeText(activity, R.string.network_not_available, Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * The tap_save event is skipped for anonymous users, but the menu is shown to everyone.
     */
    @Override
    public void onItemMenuClicked(View v, BoxerItem item) {
        BoxerActivity ah = activity;
        if (!FlipboardManager.getInstance().getSectionList().isAnonymous()) {
            UsageEvent.create(UsageEvent.EventAction.tap_save, UsageEvent.EventCategory.general).set(UsageEvent.CommonEventData.nav_from, "briefing_layout").submit();
        }
        ItemActions.showMenu(ah, v, null, BriefingConversionHelper.convertBriefingItemToFlipboardItem(item), "briefing_layout", item.topic.name);
    }

    /**
     * Nothing is done when the end card is displayed.
     */
    @Override
    public void onEndCardDisplayed(EndCard endCard, EndCardView endCardView) {
    }

    /**
     * Tracks feed scrolling to remember the anchor item and the current section.
     */
    final class FeedScrollHandler extends ScrollStateRegistry.Client implements AbsListView.OnScrollListener {
        /**
         * Starts as briefing and then follows the topic at the middle of the visible rows;
         * getSavedKey hands it to the registry.
         */
        private String currentSectionId = "briefing";

        @Override
        protected Object getSavedKey() {
            return currentSectionId;
        }

        /**
         * Scrolls smoothly and always reports success; restoreKey below jumps instead.
         */
        @Override
        protected boolean scrollToSavedKey(Object key) {
            String sectionId = (String) key;
            scrollToSection(sectionId, true);
            return true;
        }

        @Override
        protected void restoreKey(Object key) {
            String sectionId = (String) key;
            scrollToSection(sectionId, false);
        }

        /**
         * The anchor is recorded only when scrolling stops, from the first item of the group at
         * the last visible row; an item without a link URL clears the hash but still sets the
         * topic.
         */
        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            feedAdapter.onScrollStateChanged(absListView, scrollState);
            // Remember the anchor item once scrolling stops
            if (scrollState == SCROLL_STATE_IDLE) {
                ItemGroup bottomSectionHead = (ItemGroup) absListView.getItemAtPosition(absListView.getLastVisiblePosition());
                if (bottomSectionHead != null && bottomSectionHead.items.size() > 0) {
                    BoxerItem firstItem = bottomSectionHead.items.get(0);
                    scrollAnchorHash = firstItem.linkURL != null ? Integer.valueOf(firstItem.linkURL.hashCode()) : null;
                    scrollAnchorTopicId = firstItem.topic.id;
                }
            }
        }

        /**
         * Uses the middle visible row: with firstVisibleItem 10 and 5 visible rows, mid is 12. A
         * new topic there updates currentSectionId and logs a home-screen entry; an empty list
         * skips this but still feeds the scroll tracker.
         */
        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            feedAdapter.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
            if (totalItemCount > 0) {
                int mid = firstVisibleItem + (visibleItemCount / 2);
                String topicId = feedAdapter.getTopicIdAt(mid);
                if (topicId != null && !topicId.equals(currentSectionId)) {
                    currentSectionId = topicId;
                    FeedPresenter.logHomeScreenEntered();
                }
            }
            scrollTracker.track(absListView);
        }
    }
}
