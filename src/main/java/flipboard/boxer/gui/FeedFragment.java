/*
 * Builds and shows the feed as a list of sections from FeedManager's FeedResponse: the first
 * briefing becomes a top-story section, later briefings become franchise or sports sections, and
 * an end card may close the list. Each feed update builds a new adapter and then scrolls back to
 * the item or topic remembered when scrolling last went idle. The FeedScroller inner class records
 * that item, tracks the section in the middle of the screen and shares it with other scrollers
 * through ScrollSynchronizer. A failed fetch with nothing shown brings up a retry dialog after a
 * one-second delay. Bus registration, the scroller, the FeedManager observer and the video player
 * provider are set up in onCreateView and torn down in onDestroyView.
 */
package flipboard.boxer.gui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.squareup.otto.Subscribe;

import flipboard.boxer.BoxerApplication;
import flipboard.boxer.app.R;
import flipboard.boxer.gui.section.EndCardSection;
import flipboard.boxer.gui.section.FeedSection;
import flipboard.boxer.gui.section.FranchiseSection;
import flipboard.boxer.gui.section.SportsSection;
import flipboard.boxer.gui.section.TopStorySection;
import flipboard.model.Ad;
import flipboard.boxer.model.Briefing;
import flipboard.boxer.model.EndCard;
import flipboard.boxer.model.FeedResponse;
import flipboard.boxer.model.Item;
import flipboard.boxer.model.ItemGroup;
import flipboard.boxer.model.SportsResponse;
import flipboard.boxer.network.BoxerUsageManager;
import flipboard.boxer.settings.FeedManager;
import flipboard.toolbox.AndroidUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import se.emilsjolander.stickylistheaders.WrapperView;

/**
 * Displays a list of content items
 */
public class FeedFragment extends BoxerFragment {

    @BindView(R.id.feed_container)
    public ViewGroup feedContainer;
    @BindView(R.id.list)
    public NoInterceptStickyListHeadersListView feedListView;
    @BindView(R.id.empty_view)
    public View emptyView;
    @BindView(R.id.empty_spinner)
    public ProgressBar emptySpinner;
    @BindView(R.id.networkErrorDialog)
    public View networkErrorDialog;

    /**
     * These two dialog views are looked up lazily by findNetworkErrorViews the first time the
     * error dialog is shown.
     */
    private Button positiveButton;
    private TextView networkErrorMessage;

    /**
     * Listeners are kept here so each new adapter made by setupAdapter gets them again.
     */
    private OnFeedItemClickListener itemClickListener;
    private OnFeedItemDisplayedListener itemDisplayedListener;

    private FeedScroller scroller = new FeedScroller();

    protected FeedAdapter adapter;

    /**
     * Hash of the linkURL of the first item in the last visible row, recorded each time scrolling
     * goes idle; while null, restoreScrollPosition does nothing.
     */
    Integer selectedItemHash = null;
    /**
     * Topic id of the remembered item, used when that item is no longer in the feed.
     */
    String lastTopicId;
    private Unbinder unbinder;

    VideoPlayerProvider videoPlayerProvider;

    public static FeedFragment newInstance() {
        return new FeedFragment();
    }

    /**
     * Fades the error dialog out and hides it once the fade ends, shows the spinner again and
     * requests a new feed; the result comes back through feedObserver.
     */
    @OnClick(R.id.positiveButton)
    void retry() {
        networkErrorDialog.animate().alpha(0f).withEndAction(new Runnable() {
            @Override
            public void run() {
                networkErrorDialog.setVisibility(View.GONE);
            }
        });
        emptySpinner.setVisibility(View.VISIBLE);
        FeedManager.getInstance().requestUpdate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = inflater.getContext();

        View frag = inflater.inflate(R.layout.fragment_feed, container, false);
        unbinder = ButterKnife.bind(this, frag);
        videoPlayerProvider = new VideoPlayerProvider(getActivity(), feedListView.getWrappedList());
        bindFeed();

        // While the activity has a dialog showing, the list's scroll bar is turned off.
        if (((BoxerActivity) getActivity()).isDialogShowing()) {
            feedListView.setVerticalScrollBarEnabled(false);
        }
        // The spinner shows only when online, so an offline start shows the bare empty view.
        if (AndroidUtil.isOnline(getActivity())) {
            emptySpinner.setVisibility(View.VISIBLE);
        }
        // The scroller joins the shared synchronizer so section changes reach other scrollers. It
        // is removed again in onDestroyView().
        ScrollSynchronizer.defaultInstance.addScroller(scroller);
        feedListView.setOnScrollListener(scroller);

        // The inflated layout is returned wrapped in AnimateDetailWrapper, not on its own.
        View view = new AnimateDetailWrapper(context, frag, 0);
        BoxerApplication.instance.bus.register(this);
        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Outside a portrait lock, the feed is rebound for the new configuration, which builds a
        // fresh adapter.
        if (getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            bindFeed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        videoPlayerProvider.resumeVideos();
    }

    @Override
    public void onPause() {
        super.onPause();
        videoPlayerProvider.pauseVideos();
    }

    /**
     * A new adapter is created each time, and all four list callbacks point at it, so no callback
     * still reaches an old adapter.
     */
    private void setupAdapter() {
        adapter = new FeedAdapter(getActivity());
        adapter.setItemClickListener(itemClickListener);
        adapter.setItemDisplayedListener(itemDisplayedListener);
        feedListView.setAdapter(adapter);
        feedListView.setOnItemClickListener(adapter);
        feedListView.setOnStickyHeaderChangedListener(adapter);
        feedListView.setOnHeaderClickListener(adapter);
    }

    /**
     * The feed already held by FeedManager is shown at once; later updates arrive through
     * feedObserver.
     */
    private void bindFeed() {
        setupAdapter();

        feedListView.setEmptyView(emptyView);

        FeedManager.getInstance().addObserver(feedObserver);
        FeedResponse response = FeedManager.getInstance().getValidFeed();
        SportsResponse sportsResponse = FeedManager.getInstance().getSports();
        if (response != null) {
            showFeed(response, sportsResponse);
        }

        videoPlayerProvider.attachGroup(feedContainer);
    }

    FeedManager.FeedObserver feedObserver = new FeedManager.FeedObserver() {
        @Override
        public void onFetchStarted() {
        }

        @Override
        public void onFetchFinished(boolean success) {
            // The error dialog is shown only when the fetch failed and the adapter is empty, so a
            // failed refresh keeps an existing feed on screen.
            if (!success && adapter.getCount() == 0) {
                // Request failed and we have no data to show, so show the error dialog
                Observable.timer(1L, TimeUnit.SECONDS)
                          .observeOn(AndroidSchedulers.mainThread())
                          .subscribe(new Action1<Long>() {
                              @Override
                              public void call(Long aLong) {
                                  showNetworkError(aLong);
                              }
                          });
            }
        }

        @Override
        public void onFeedUpdated(FeedResponse feedResponse, SportsResponse sportsResponse) {
            showFeed(feedResponse, sportsResponse);
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        videoPlayerProvider.attachFragmentManager(getChildFragmentManager());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        BoxerApplication.instance.bus.unregister(this);
        ScrollSynchronizer.defaultInstance.removeScroller(scroller);
        FeedManager.getInstance().removeObserver(feedObserver);
        // The adapter is notified before unbind clears the bound views.
        adapter.notifyDataSetChanged();
        unbinder.unbind();
        videoPlayerProvider.release();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        videoPlayerProvider.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Nothing happens once the fragment is detached. The list expects at least one briefing, since
     * index 0 always becomes the top-story section. A briefing whose topic id is "sports" becomes
     * a SportsSection only when a SportsResponse is present, and otherwise a plain franchise
     * section. Section order follows the feed, with the end card last.
     */
    void showFeed(FeedResponse feedResponse, SportsResponse sportsResponse) {
        FragmentActivity context = getActivity();
        if (context != null) {
            List<FeedSection> newSections = new ArrayList<>();
            TopStorySection topStorySection = new TopStorySection(context);
            topStorySection.setBriefing(feedResponse.feed.get(0), 0);
            newSections.add(topStorySection);

            for (int i = 1; i < feedResponse.feed.size(); ++i) {
                Briefing briefing = feedResponse.feed.get(i);
                FranchiseSection section;
                if ("sports".equals(briefing.topic.id) && sportsResponse != null) {
                    section = new SportsSection(context, sportsResponse);
                    section.setBriefing(briefing, i);
                } else {
                    section = new FranchiseSection(context);
                    section.setBriefing(briefing, i);
                }
                newSections.add(section);
            }

            if (feedResponse.endcard != null) {
                EndCardSection endCardSection = new EndCardSection(context);
                endCardSection.setEndCard(feedResponse.endcard);
                newSections.add(endCardSection);
            }

            // A fresh adapter per update, then the saved position is restored against the new
            // rows.
            setupAdapter();
            adapter.setSections(newSections);
            restoreScrollPosition();
        }
    }

    void showNetworkError(Long attempt) {
        if (emptySpinner != null && networkErrorDialog != null) {
            emptySpinner.setVisibility(View.GONE);

            findNetworkErrorViews();

            networkErrorDialog.setVisibility(View.VISIBLE);
            networkErrorDialog.animate().alpha(1f);
        }
    }

    /**
     * Both lookups run once; after that the cached views are reused. The typeface is set to null
     * on each view when it is first found.
     */
    final void findNetworkErrorViews() {
        if (networkErrorMessage == null) {
            networkErrorMessage = (TextView) networkErrorDialog.findViewById(R.id.networkErrorMessage);
            networkErrorMessage.setTypeface(null);
        }
        if (positiveButton == null) {
            positiveButton = (Button) networkErrorDialog.findViewById(R.id.positiveButton);
            positiveButton.setTypeface(null);
        }
    }

    /**
     * Searches the rows in order for an item whose linkURL hash matches, and selects the first row
     * of that item's section. For example, a match in row 7 that is third in its section (position
     * in section 2) selects row 5. With no match, it falls back to the section of lastTopicId when
     * that id is not empty.
     */
    private void restoreScrollPosition() {
        // If we've already displayed a feed and we have the current scroll position saved, scroll to it
        if (selectedItemHash != null) {
            boolean selectedItemReplaced = false;
            for (int i = 0; !selectedItemReplaced && i < adapter.getCount(); i += 1) {
                ItemGroup group = adapter.getItemGroup(i);
                if (group != null) {
                    for (Item item : group.items) {
                        if (selectedItemHash == item.linkURL.hashCode()) {
                            feedListView.setSelection(i - adapter.getPositionInSection(i));
                            selectedItemReplaced = true;
                            break;
                        }
                    }
                }
            }

            if (!selectedItemReplaced && !TextUtils.isEmpty(lastTopicId)) {
                int position = adapter.findSectionPosition(lastTopicId);
                feedListView.setSelection(position);
            }
        }
    }

    /**
     * Scrolls to the section of the given topic.
     */
    void scrollToSection(String topic, boolean smooth) {
        // Index 0 goes to the very top with no offset. Any other index within the adapter gets an
        // offset of the minimum minus the maximum header height, for example 56 − 120 = −64 px. An
        // index outside that range causes no scroll.
        int index = adapter.findSectionPosition(topic);
        if (index == 0) {
            if (smooth) {
                feedListView.scrollToPositionWithOffset(0, 0);
            } else {
                feedListView.setSelection(0);
            }
        } else if (index > 0 && index < adapter.getCount()) {
            int offset = getResources().getDimensionPixelSize(R.dimen.header_height_min) - getResources().getDimensionPixelSize(R.dimen.header_height_max);
            if (smooth) {
                feedListView.scrollToPositionWithOffset(index, offset);
            } else {
                feedListView.smoothScrollToPositionWithOffset(index, offset);
            }
        }
    }

    /**
     * Smoothly scrolls the list to the given position.
     */
    public void scrollToItem(final int position) {
        // Offset depends on the target. Position 0 uses the collapsed minus the full cover height.
        // The first row of a section uses the minimum minus the maximum header height. Any other
        // row uses the minimum header height.
        int offset;
        AbsListView listView = feedListView.getWrappedList();

        if (position == 0) {
            // Top position
            offset = getResources().getDimensionPixelSize(R.dimen.cover_height_collapsed) - getResources().getDimensionPixelSize(R.dimen.cover_height);
        } else if (adapter.getPositionInSection(position) == 0) {
            offset = getResources().getDimensionPixelSize(R.dimen.header_height_min) - getResources().getDimensionPixelSize(R.dimen.header_height_max);
        } else {
            offset = getResources().getDimensionPixelSize(R.dimen.header_height_min);
        }

        // For a zero or negative offset, a target row already on screen is scrolled by its top
        // minus the offset over 300 ms. Otherwise, or when it is off screen, the list scrolls to
        // the position from the top.
        if (offset <= 0) {
            // Scrolling to an item visible in the list view
            View candidate = null;
            int firstVisibleIndex = listView.getFirstVisiblePosition();

            // Only WrapperView children count as rows, and a child's list position is the first
            // visible position plus its child index.
            for (int i = 0; i < listView.getChildCount(); i++) {
                View child = listView.getChildAt(i);
                if (child instanceof WrapperView) {
                    if (firstVisibleIndex + i == position) {
                        candidate = child;
                        break;
                    }
                }
            }

            if (candidate != null) {
                listView.smoothScrollBy(candidate.getTop() - offset, 300);
            } else {
                listView.smoothScrollToPositionFromTop(position, offset);
            }
        } else {
            listView.smoothScrollToPositionFromTop(position, offset);
        }
    }

    /**
     * The adapter may not exist yet; the stored listener is applied by setupAdapter when it does.
     */
    public void setOnFeedItemClickListener(OnFeedItemClickListener listener) {
        if (adapter != null) {
            adapter.setItemClickListener(listener);
        }
        itemClickListener = listener;
    }

    public void setOnFeedItemDisplayedListener(OnFeedItemDisplayedListener listener) {
        if (adapter != null) {
            adapter.setItemDisplayedListener(listener);
        }
        itemDisplayedListener = listener;
    }

    @Subscribe
    public void detailVisibleStateChanged(final DetailViewFragment$VisibleStateChangedEvent event) {
        if (event.visible) {
            videoPlayerProvider.resumeVideos();
        } else {
            videoPlayerProvider.pauseVideos();
        }
    }

    @Subscribe
    public void onReset(FeedActivity.ResetEvent event) {
        feedListView.setSelection(0);
        // Clears all sections and returns to the top, leaving an empty list until the next feed
        // arrives.
        adapter.setSections((List<FeedSection>) null);
    }

    @Subscribe
    public void onNetworkConnectionChanged(BoxerUsageManager.NetworkConnectionChangedEvent e) {
        // Each current section gets an onDetach call when the network connection changes.
        List<FeedSection> sections = adapter.getSections();
        if (sections != null) {
            for (FeedSection section : sections) {
                section.onDetach();
            }
        }
    }

    /**
     * Acts as the list's scroll listener and as a member of ScrollSynchronizer. Its state is the
     * id of the section in view, which starts as "briefing" before any scroll.
     */
    class FeedScroller extends ScrollSynchronizer.SyncedScroller implements AbsListView.OnScrollListener {
        private String currentSectionId = "briefing";

        /**
         * Scroll requests from other scrollers use the smooth path, and they are always reported
         * as handled.
         */
        @Override
        protected boolean onScrollRequest(Object state) {
            return smoothScrollToSection((String) state);
        }

        @Override
        protected Object getScrollPosition() {
            return currentSectionId();
        }

        @Override
        protected void setScrollPosition(Object state) {
            scrollToSection((String) state);
        }

        protected void scrollToSection(String sectionId) {
            FeedFragment.this.scrollToSection(sectionId, false);
        }

        protected boolean smoothScrollToSection(String sectionId) {
            FeedFragment.this.scrollToSection(sectionId, true);
            return true;
        }

        protected String currentSectionId() {
            return currentSectionId;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            adapter.onScrollStateChanged(view, scrollState);

            // State 0 is AbsListView's idle state. On idle, the first item of the last visible row
            // is remembered by link hash and topic id for restoreScrollPosition.
            if (scrollState == 0) {
                ItemGroup itemGroup = (ItemGroup) view.getItemAtPosition(view.getLastVisiblePosition());
                if (itemGroup != null && itemGroup.items.size() > 0) {
                    Item item = itemGroup.items.get(0);
                    selectedItemHash = item.linkURL.hashCode();
                    lastTopicId = item.topic.id;
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            adapter.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

            if (totalItemCount > 0) {
                // The row in the middle of the screen decides the current section; for example,
                // first visible 10 with 5 visible gives row 12. Other scrollers are synced only
                // when that row's id is non-null and differs from the stored id.
                int index = firstVisibleItem + visibleItemCount / 2;
                String topicId = adapter.getSectionId(index);
                if (topicId != null && !topicId.equals(currentSectionId)) {
                    currentSectionId = topicId;
                    syncToOthers();
                }
            }

            // Each scroll event is also passed to the video player provider.
            videoPlayerProvider.onScroll(view);
        }
    }

    public static interface OnFeedItemClickListener {
        /**
         * Called when a regular content item is clicked.
         *
         * @param item The Item data model.
         * @param view The view representing the Item.
         * @return true to indicate the item click was handled, false to fall through.
         */
        public boolean onItemClicked(Item item, View view, int topicId, int position);

        /**
         * Called when an advertisement is clicked.
         *
         * @param ad   The Ad data model.
         * @param view The view representing the Ad.
         * @return true to indicate the ad click was handled, false to fall through.
         */
        public boolean onAdClicked(Ad ad, View view);

        /**
         * Called when an end card is clicked.
         *
         * @param endCard The EndCard data model.
         * @param view    The end card view.
         */
        public void onEndCardClicked(EndCard endCard, EndCardView view);
    }

    public static interface OnFeedItemDisplayedListener {
        /**
         * Called when a content item is displayed
         *
         * @param item The Item data model.
         */
        public void onItemDisplayed(Item item);
    }
}
