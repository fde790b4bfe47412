/*
 * Hosts the feed list and opens tapped items over it as a child fragment tagged "detail", inside a
 * transition layout picked by a boolean resource. onCreateView puts the feed in the container and
 * drops any leftover detail fragment. If saved state holds the item JSON written by
 * onSaveInstanceState, it re-adds the detail view. Item and ad taps pass a network check and a "no
 * detail open" check; item taps then either scroll the feed or open the item through
 * showItemWithFold, which logs an enter event. Counters for time, taps and displayed items are
 * reset on resume and when the detail view hides, and reported on pause or when it shows. The bus
 * subscription is registered in onCreate and removed in onDestroy.
 */
package flipboard.boxer.gui;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import flipboard.boxer.BoxerApplication;
import flipboard.boxer.app.R;
import flipboard.model.Ad;
import flipboard.boxer.model.EndCard;
import flipboard.boxer.model.Item;
import flipboard.boxer.network.BoxerUsageManager;
import flipboard.boxer.settings.ReadStateManager;
import flipboard.boxer.util.YouTubeUtil;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.usage.UsageEvent;

import java.util.HashSet;

public class MainFragment extends BoxerFragment implements FeedFragment.OnFeedItemClickListener {
    private FeedFragment feedFragment;
    private DetailTransitionLayout transitionLayout;
    /**
     * Uptime in milliseconds at the last counter reset, used to compute time_spent in logHomeExit.
     */
    private long startTime;
    /**
     * Counts only taps that opened an item, since the last reset.
     */
    private int tapCount;
    /**
     * Raised by displayedListener once per newly seen link URL and reported as number_items.
     */
    int itemCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // showItemWithFold sets a fold center only when the inflated layout is an UnfoldLayout.
        if (getResources().getBoolean(R.bool.use_unfold_transition)) {
            transitionLayout = (DetailTransitionLayout) inflater.inflate(R.layout.transition_layout_unfold, container, false);
        } else {
            transitionLayout = (DetailTransitionLayout) inflater.inflate(R.layout.transition_layout_slide, container, false);
        }
        transitionLayout.setFragmentManager(getChildFragmentManager());

        feedFragment = FeedFragment.newInstance();
        feedFragment.setOnFeedItemClickListener(this);
        feedFragment.setOnFeedItemDisplayedListener(displayedListener);

        // Any detail fragment the child fragment manager still holds is removed in the same
        // transaction. A fresh one is re-added below only when the saved state carries its item.
        Fragment detailView = getChildFragmentManager().findFragmentByTag("detail");

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.main_view_container, feedFragment, "feed");
        if (detailView != null) {
            transaction.remove(detailView);
        }
        transaction.commit();

        if (savedInstanceState != null) {
            // The key matches onSaveInstanceState; the value was stored with putSerializable but
            // is a String, so getString reads it back.
            String itemJSON = savedInstanceState.getString("STATE_DETAIL_VIEW_ITEM");
            if (itemJSON != null) {
                Item item = BoxerApplication.gson.fromJson(itemJSON, Item.class);
                // Passes false for slideIn, unlike the tap path in showItemWithFold, which passes
                // true.
                showDetailView(item, null, false);
            }
        }

        return transitionLayout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers so that the @Subscribe method below receives detail visibility events until
        // onDestroy unregisters.
        BoxerApplication.instance.bus.register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BoxerApplication.instance.bus.unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves only when a detail fragment with a non-null item exists; the item travels as a
        // JSON string.
        DetailViewFragment detailViewFragment = (DetailViewFragment) getChildFragmentManager().findFragmentByTag("detail");
        if (detailViewFragment != null && detailViewFragment.getItem() != null) {
            String itemJSON = BoxerApplication.gson.toJson(detailViewFragment.getItem());
            outState.putSerializable("STATE_DETAIL_VIEW_ITEM", itemJSON);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Uses the layout's swipe state as the answer, and returns false while no view exists.
     */
    public boolean isDetailShowing() {
        ViewGroup view = (ViewGroup) getView();
        if (view != null) {
            return ((DetailTransitionLayout) view).isSwipeEnabled();
        } else {
            return false;
        }
    }

    @Override
    public boolean onAdClicked(Ad ad, View view) {
        // Ignored while a detail view is open. Offline it shows a toast and returns false. Only a
        // native ad with an item opens DetailViewActivity, and only that case returns true.
        if (!hasDetailView()) {
            if (AndroidUtil.isNetworkAvailable(getActivity())) {
                if ("native".equals(ad.ad_type) && ad.item != null) {
                    Item item = new Item();
                    // The synthetic article is stamped with the current time, so any age computed
                    // from it starts at zero.
                    item.dateCreated = System.currentTimeMillis();
                    item.type = "article";
                    item.linkURL = ad.item.sourceURL;
                    Intent intent = new Intent(getContext(), DetailViewActivity.class);
                    intent.putExtra("item", BoxerApplication.gson.toJson(item));
                    if (ad.metric_values != null) {
                        intent.putExtra("ad_metrics", BoxerApplication.gson.toJson(ad.metric_values));
                    }
                    startActivity(intent);
                    return true;
                }
            } else {
                Toast.makeText(getActivity(), R.string.network_not_available, Toast.LENGTH_SHORT).show();
            }
        }
        return false;
    }

    @Override
    public boolean onItemClicked(Item item, View view, int position, int clickPointY) {
        if (!hasDetailView()) {
            if (AndroidUtil.isNetworkAvailable(getActivity())) {
                int[] parentLoc = new int[2];
                transitionLayout.getLocationInWindow(parentLoc);
                // Converts the tap's window Y into layout coordinates. Example: layout top at 200
                // and tap at 650 give yFold 450. A yFold below header_height_min or beyond the
                // layout height scrolls the item into view instead of opening it. For instance,
                // with a minimum of 120, a tap at 280 gives 80 and scrolls.
                int yFold = clickPointY - parentLoc[1];

                int headerMinHeight = view.getResources().getDimensionPixelSize(R.dimen.header_height_min);
                if (transitionLayout.getHeight() < yFold || yFold < headerMinHeight) {
                    feedFragment.scrollToItem(position);
                } else {
                    showItemWithFold(item, yFold);
                    tapCount++;
                    return true;
                }
            } else {
                Toast.makeText(getActivity(), R.string.network_not_available, Toast.LENGTH_SHORT).show();
            }
        }
        return false;
    }

    /**
     * Picks how to open the item, then marks it read and logs an enter event, whatever path was
     * taken.
     */
    void showItemWithFold(Item item, int yFold) {
        if (transitionLayout instanceof UnfoldLayout) {
            ((UnfoldLayout) transitionLayout).setFoldCenter(yFold);
        }

        boolean handled = false;
        // Video order: YouTube when an id exists and the player is available, then the web URL in
        // the detail view, then the native player for known types with a URL.
        if ("video".equals(item.type) && item.video != null) {
            if (item.youTubeId != null && YouTubeUtil.isYouTubeAvailable()) {
                YouTubeUtil.playVideo(getActivity(), item.youTubeId);
                handled = true;
            } else if (item.video.web != null) {
                showDetailView(item, item.video.web, true);
                handled = true;
            } else if (item.video.isKnownType() && item.video.url != null) {
                Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                intent.putExtra("video_url", item.video.url);
                getActivity().startActivity(intent);
                handled = true;
            }
        }
        // Covers non-video items, videos with no video data, and videos that no branch could play.
        if (!handled) {
            showDetailView(item, null, true);
        }

        ReadStateManager.getInstance().markRead(item);
        // Despite the name, this is the time since the item was created. It is attached as
        // duration only when BoxerUsageManager.isValidItemAge accepts it.
        long timeSpentOnItem = System.currentTimeMillis() - item.dateCreated;
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.item)
                .set(UsageEvent.CommonEventData.url, item.linkURL)
                .set(UsageEvent.CommonEventData.target_id, item.topic.id)
                .set(UsageEvent.CommonEventData.item_type, item.type);
        if (BoxerUsageManager.isValidItemAge(timeSpentOnItem)) {
            event.set(UsageEvent.CommonEventData.duration, timeSpentOnItem);
        }
        if (item.publisher != null) {
            event.set(UsageEvent.CommonEventData.item_partner_id, item.publisher.id);
        }
        event.submit();
    }

    @Override
    public void onEndCardClicked(EndCard endCard, EndCardView view) {
        // Not implemented
    }

    /**
     * Adds the detail fragment on top of the feed rather than replacing it. The "detail" tag is
     * what hasDetailView, onSaveInstanceState and onCreateView look up.
     */
    void showDetailView(Item item, String url, boolean slideIn) {
        DetailViewFragment detailViewFragment = DetailViewFragment.newInstance(item, url, slideIn);
        getChildFragmentManager().beginTransaction().add(R.id.main_view_container, detailViewFragment, "detail").commit();
    }

    boolean hasDetailView() {
        // Must run on the main thread, since it reads the child fragment manager's current
        // fragments.
        AndroidUtil.assertMainThread("MainFragment:hasDetailView");
        return getChildFragmentManager().findFragmentByTag("detail") != null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each pause reports the session; onResume starts a new one by resetting the counters
        // before logging entry.
        logHomeExit();
    }

    @Override
    public void onResume() {
        super.onResume();
        resetCounters();
        logHomeEnter();
    }

    private void resetCounters() {
        startTime = SystemClock.uptimeMillis();
        tapCount = 0;
        itemCount = 0;
    }

    private void logHomeEnter() {
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.section);
        event.set(UsageEvent.CommonEventData.section_id, "home_screen");
        event.submit();
    }

    private void logHomeExit() {
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.viewed, UsageEvent.EventCategory.section);
        // Example: reset at uptime 10000 and exit at 25000 give time_spent 15000 ms.
        event.set(UsageEvent.CommonEventData.time_spent, SystemClock.uptimeMillis() - startTime)
                .set(UsageEvent.CommonEventData.tap_count, tapCount)
                .set(UsageEvent.CommonEventData.number_items, itemCount)
                .set(UsageEvent.CommonEventData.section_id, "home_screen");
        event.submit();
    }

    /**
     * When detail shows, the home session is reported with its counters. When it hides, a new home
     * session starts, so the next report covers only time after the detail closed.
     */
    @Subscribe
    public void onDetailViewFragmentVisbileStateChanged(DetailViewFragment$VisibleStateChangedEvent event) {
        if (event.visible) {
            logHomeExit();
        } else {
            logHomeEnter();
            resetCounters();
        }
    }

    /**
     * The URL set lives as long as this listener and is not cleared by resetCounters, so a URL
     * counts toward itemCount only the first time it is displayed. Items with a null link URL are
     * neither logged nor counted.
     */
    private FeedFragment.OnFeedItemDisplayedListener displayedListener = new FeedFragment.OnFeedItemDisplayedListener() {
        final MainFragment fragment = MainFragment.this;
        HashSet<String> displayedUrls = new HashSet<>();

        @Override
        public void onItemDisplayed(Item item) {
            // log display
            if (item.linkURL != null && !displayedUrls.contains(item.linkURL)) {
                displayedUrls.add(item.linkURL);

                // Same age measure and validity check as in showItemWithFold, but logged as a
                // display_item event.
                long itemAge = System.currentTimeMillis() - item.dateCreated;
                UsageEvent event = UsageEvent.create(UsageEvent.EventAction.display_item, UsageEvent.EventCategory.section)
                        .set(UsageEvent.CommonEventData.url, item.linkURL)
                        .set(UsageEvent.CommonEventData.target_id, item.topic.id)
                        .set(UsageEvent.CommonEventData.item_type, item.type);
                if (BoxerUsageManager.isValidItemAge(itemAge)) {
                    event.set(UsageEvent.CommonEventData.duration, itemAge);
                }
                event.submit();
                fragment.itemCount++;
            }
        }
    };
}
