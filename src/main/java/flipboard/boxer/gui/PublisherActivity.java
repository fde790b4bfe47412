/*
 * Shows one publisher's stream of items in a list, with follow and unfollow buttons and an end
 * card that links out to the full section. On creation it reads the publisher name, feed id and
 * navigation source from the intent. It then shows a fresh cached response, or asks
 * PublisherManager for an update and receives it through the observer callbacks, which ignore
 * other feed ids. showResponse groups items into rows through ItemViewFactory and hands the groups
 * to the adapter, which asks the activity for groups and item specs. The observer and bus
 * registrations made in onCreate are undone in onDestroy.
 */
package flipboard.boxer.gui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.squareup.otto.Subscribe;

import flipboard.boxer.BoxerApplication;
import flipboard.boxer.app.R;
import flipboard.boxer.gui.item.BaseItemViewHolder;
import flipboard.boxer.gui.item.ItemViewFactory;
import flipboard.boxer.gui.item.ItemViewFactory$ItemSpec;
import flipboard.boxer.model.Item;
import flipboard.boxer.model.ItemGroup;
import flipboard.boxer.model.PublisherResponse;
import flipboard.boxer.network.BoxerUsageManager;
import flipboard.boxer.settings.PublisherManager;
import flipboard.boxer.settings.PublisherManager.PublisherObserver;
import flipboard.boxer.settings.ReadStateManager;
import flipboard.boxer.util.FlipboardUtil;
import flipboard.boxer.util.YouTubeUtil;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.toolbox.usage.UsageEvent.CommonEventData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PublisherActivity extends BoxerActivity implements PublisherObserver {
    /**
     * Feed id from the intent; it keys the cache, the update requests, the follow state and every
     * usage event logged here.
     */
    String feedId;
    ItemViewFactory itemViewFactory;
    /**
     * Display flags passed to every bound item view; onCreate fills all four with false.
     */
    HashMap displayOptions = new HashMap<>();

    String publisherName;
    @BindView(R.id.recycler_view) RecyclerView recyclerView;
    @BindView(R.id.swipe_refresh) SwipeRefreshLayout refresh;
    @BindView(R.id.progress) View loadingView;
    @BindView(R.id.publisher_name) TextView publisherNameTextView;
    @BindView(R.id.publisher_follow) View publisherFollow;
    @BindView(R.id.publisher_followed) View publisherFollowed;
    private RecyclerViewAdapter adapter;

    private List<ItemGroup> itemGroups;
    private String navFrom;
    /**
     * Counts failed updates so at most three retries are made; it is never reset, so the limit
     * covers the whole life of the activity.
     */
    private int retryCount;
    private String publisherId;
    /**
     * Uptime at the last onStart, used by onStop to compute time spent.
     */
    private long startTime;

    @OnClick(R.id.publisher_back)
    public void goBack() {
        finish();
    }

    @OnClick(R.id.publisher_follow)
    public void follow() {
        updateFollowState(true);
    }

    @OnClick(R.id.publisher_followed)
    public void unfollow() {
        updateFollowState(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding must follow setContentView so the annotated views can be found in the inflated
        // layout.
        setContentView(R.layout.activity_publisher);
        ButterKnife.bind(this);
        Intent intent = getIntent();
        publisherName = intent.getStringExtra("extra_publisher_name");
        publisherNameTextView.setText(publisherName);
        publisherNameTextView.setTypeface(publisherNameTextView.getTypeface(), Typeface.BOLD);
        feedId = intent.getStringExtra("extra_publisher_feed");
        navFrom = intent.getStringExtra("extra_nav_from");
        itemViewFactory = new ItemViewFactory();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RecyclerViewAdapter(this);
        recyclerView.setAdapter(adapter);
        // Registering before the possible requestUpdate below means the start and finish callbacks
        // of that request reach this activity.
        PublisherManager.getInstance().addObserver(this);

        // If there is no cache, or if the cache is out of date, read from network
        PublisherResponse response = PublisherManager.getInstance().getCachedResponse(feedId);
        // A cached response is used only when it exists and no update is due; otherwise a network
        // update is requested and the result arrives in onUpdateSucceeded.
        if (response != null && !PublisherManager.getInstance().isUpdateDue(feedId)) {
            showResponse(response);
        } else {
            PublisherManager.getInstance().requestUpdate(feedId, true);
        }
        BoxerApplication.instance.bus.register(this);

        updateFollowButtons(PublisherManager.getInstance().isFollowing(feedId));

        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped at once; progress is shown by loadingView, which
                // onUpdateStarted makes visible.
                refresh.setRefreshing(false);
                PublisherManager.getInstance().requestUpdate(feedId, true);
            }
        });

        displayOptions.put("show_topic", false);
        displayOptions.put("show_avatar", false);
        displayOptions.put("show_middot", false);
        displayOptions.put("show_attribution_name", false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        startTime = SystemClock.uptimeMillis();
    }

    @Override
    protected void onStop() {
        super.onStop();
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.viewed, UsageEvent.EventCategory.section);
        event.set(CommonEventData.nav_from, navFrom);
        // Time spent is uptime since the last onStart, so each start/stop cycle logs its own view
        // event.
        event.set(CommonEventData.time_spent, SystemClock.uptimeMillis() - startTime);
        event.set(CommonEventData.section_id, feedId);
        event.submit();
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops callbacks from reaching a destroyed activity.
        PublisherManager.getInstance().removeObserver(this);
        BoxerApplication.instance.bus.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onUpdateStarted(String feedId) {
        if (!TextUtils.equals(this.feedId, feedId)) {
            return;
        }
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onUpdateFinished(String feedId, boolean succeeded) {
        if (!TextUtils.equals(this.feedId, feedId)) {
            return;
        }
        // Post-increment compares before counting: failures with retryCount 0, 1 and 2 each
        // trigger a retry, and the fourth failure (count 3) does not.
        if (!succeeded && retryCount++ < 3) {
            // If reading from network failed, try again
            PublisherManager.getInstance().requestUpdate(feedId, true);
        }
    }

    @Override
    public void onUpdateSucceeded(String feedId, PublisherResponse response) {
        if (!TextUtils.equals(this.feedId, feedId)) {
            return;
        }
        showResponse(response);
    }

    /**
     * Shows items
     */
    private void showResponse(PublisherResponse response) {
        // An invalid response is dropped without hiding the loading view.
        if (response.isValid()) {
            // The factory cache is cleared on both sides of grouping, around the trial specs that
            // groupItems builds.
            itemViewFactory.clearCache();
            groupItems(response.items);
            itemViewFactory.clearCache();
            adapter.setItemGroups(itemGroups);
            adapter.notifyDataSetChanged();
            loadingView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Creates the list of item groups; consecutive items share a group when the layout
     * chosen for the first of them takes more than one item.
     * @param items the list of items
     */
    private void groupItems(List<Item> items) {
        // Walks the items greedily; i advances by the size of each group built. Example: five
        // items, i = 0, index 0, count 5; the trial spec reports 5 columns, and if getViewType
        // returns 2, then 2 > 1 and 2 <= 5, so items 0 and 1 form a row. That row is checked again
        // with a spec reporting 0 columns; if it still gets 2 it is kept and i becomes 2,
        // otherwise item 0 stands alone and i becomes 1.
        List<ItemGroup> itemGroups = new ArrayList<>();
        for (int i = 0; i < items.size(); ) {
            ItemGroup itemGroup = new ItemGroup(items.get(i));
            int index = itemGroups.size();
            // Remaining items from i onward; the trial spec passes it as its column count.
            int count = items.size() - i;
            int groupColumnCount = itemViewFactory.getViewType(createItemSpecWithOffset(itemGroup, index, count));
            // The second test means groupColumnCount is at most the remaining count, so the loop
            // below never reads past the list.
            if (groupColumnCount > 1 && groupColumnCount < count + 1) {
                // This is a row. Attempt to fill it with items of the same column count.
                itemGroup = new ItemGroup();
                int end = i + groupColumnCount;
                for (int j = i; j < end; j++) {
                    itemGroup.items.add(items.get(j));
                }
                int columnCount = itemViewFactory.getViewType(createItemSpec(itemGroup, index));
                if (columnCount != groupColumnCount) {
                    // The filled row does not get the same layout, so use the single item instead.
                    itemGroup = new ItemGroup(items.get(i));
                }
            }
            // A group always holds at least one item, so i always advances and the loop ends.
            i += itemGroup.items.size();
            itemGroups.add(itemGroup);
        }
        // Assigned only after the loop, so getItemGroup still sees the previous list while specs
        // from the trial run ask for their previous groups.
        this.itemGroups = itemGroups;
    }

    /**
     * Builds a spec over a group at a list index, with offset reported as the column count;
     * getItem gives null for an empty group, and getRowIndex always gives 0.
     */
    private ItemViewFactory$ItemSpec createItemSpecWithOffset(ItemGroup itemGroup, int index, int offset) {
        final int position = index;
        final int viewType = offset;
        return new ItemViewFactory$ItemSpec(itemViewFactory) {
            @Override
            public int getColumnCount() {
                return viewType;
            }

            @Override
            public Item getItem() {
                return itemGroup.items.size() > 0 ? itemGroup.items.get(0) : null;
            }

            @Override
            public List<Item> getItems() {
                return itemGroup.items;
            }

            @Override
            public Context getContext() {
                return PublisherActivity.this;
            }

            @Override
            public boolean isTopStory() {
                return false;
            }

            @Override
            public int getIndex() {
                return position;
            }

            @Override
            public int getRowIndex() {
                return 0;
            }

            @Override
            public ItemViewFactory$ItemSpec getPreviousSpec() {
                // The previous spec is built lazily from the current itemGroups field, so it is
                // null at index 0 or when no list has been set yet.
                ItemGroup itemGroup = getItemGroup(position - 1);
                return itemGroup != null ? createItemSpec(itemGroup, position - 1) : null;
            }
        };
    }

    ItemViewFactory$ItemSpec createItemSpec(ItemGroup itemGroup, int index) {
        return createItemSpecWithOffset(itemGroup, index, 0);
    }

    /**
     * Returns null for any index outside the current list, which the adapter relies on for the end
     * card position.
     */
    ItemGroup getItemGroup(int index) {
        return itemGroups != null && index >= 0 && index < itemGroups.size() ? itemGroups.get(index) : null;
    }

    /**
     * Opens the specified item and logs the usage event.
     */
    private void openItem(Item item) {
        // Videos try three paths in order: the YouTube player when an id exists and the player is
        // available, a detail fragment over the video web page, then the native player for a known
        // type with a URL; anything else falls back to the plain detail fragment.
        boolean shownDetails = false;
        if ("video".equals(item.type) && item.video != null) {
            if (item.youTubeId != null && YouTubeUtil.isYouTubeAvailable()) {
                YouTubeUtil.playVideo(this, item.youTubeId);
                shownDetails = true;
            } else if (item.video.web != null) {
                // If this is a video embedded from a site other than YouTube, we render HTML content.
                showDetailFragment(item, item.video.web, true);
                shownDetails = true;
            } else if (item.video.isKnownType() && item.video.url != null) {
                Intent intent = new Intent(this, VideoPlayerActivity.class);
                intent.putExtra("video_url", item.video.url);
                startActivity(intent);
                shownDetails = true;
            }
        }
        if (!shownDetails) {
            showDetailFragment(item, null, true);
        }
        // The item is marked read and logged whichever path opened it.
        ReadStateManager.getInstance().markRead(item);
        // Age of the item in milliseconds; it is added to the event only when BoxerUsageManager
        // accepts it as a valid age.
        long duration = System.currentTimeMillis() - item.dateCreated;
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.item)
                .set(CommonEventData.url, item.linkURL)
                .set(CommonEventData.target_id, item.topic.id)
                .set(CommonEventData.item_type, item.type);
        if (BoxerUsageManager.isValidItemAge(duration)) {
            event.set(CommonEventData.duration, duration);
        }
        if (item.publisher != null) {
            event.set(CommonEventData.item_partner_id, item.publisher.id);
        }
        event.submit();
    }

    private void showDetailFragment(Item item, String url, boolean animateFromBottom) {
        DetailViewFragment detailViewFragment = DetailViewFragment.newInstance(item, url, animateFromBottom);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Slides the detail view up on enter and down when popped; adding it to the back stack
        // lets the back button close it.
        transaction.setCustomAnimations(R.anim.slide_up, R.anim.nothing, R.anim.nothing, R.anim.slide_down);
        transaction.addToBackStack(null);
        transaction.add(R.id.publisher_content, detailViewFragment, "FRAGMENT_TAG_DETAIL_VIEW").commit();
    }

    /**
     * Calls {@link #updateFollowState} with true once the user has signed in.
     * @param event the event that was fired
     */
    @Subscribe
    public void onSignInComplete(LoginDialog.SignInEvent event) {
        if (event.signedIn) {
            updateFollowState(true);
        }
    }

    /**
     * The argument is the target state: true follows, false unfollows. When no more follows are
     * allowed, a toast is shown (its format filled with 6), and neither the buttons nor the bus
     * event change.
     */
    private void updateFollowState(boolean popupOnFollow) {
        boolean update = true;
        if (popupOnFollow) {
            if (PublisherManager.getInstance().canFollowMore()) {
                PublisherManager.getInstance().follow(feedId, publisherName);
                UsageEvent event = UsageEvent.create(UsageEvent.EventAction.subscribe, UsageEvent.EventCategory.general);
                event.set(CommonEventData.section_id, feedId);
                event.set(CommonEventData.type, "profile");
                event.set(CommonEventData.nav_from, navFrom);
                event.submit();
            } else {
                String message = getString(R.string.install_flipboard_for_publisher_format, 6);
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                update = false;
            }
        } else {
            PublisherManager.getInstance().unfollow(feedId);
            UsageEvent event = UsageEvent.create(UsageEvent.EventAction.unsubscribe, UsageEvent.EventCategory.general);
            event.set(CommonEventData.section_id, feedId);
            event.set(CommonEventData.type, "profile");
            event.set(CommonEventData.nav_from, navFrom);
            event.submit();
        }
        if (update) {
            updateFollowButtons(popupOnFollow);
            // Posted only after a real change, so listeners on the bus can refresh the follow
            // state of this feed id.
            BoxerApplication.instance.bus.post(new PublisherFollowStateChanged(feedId));
        }
    }

    /**
     * INVISIBLE rather than GONE keeps both buttons' space reserved, so the header layout does not
     * shift when toggling.
     */
    private void updateFollowButtons(boolean isFollowing) {
        if (isFollowing) {
            publisherFollow.setVisibility(View.INVISIBLE);
            publisherFollowed.setVisibility(View.VISIBLE);
        } else {
            publisherFollow.setVisibility(View.VISIBLE);
            publisherFollowed.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Posted when we unfollow or follow a publisher.
     */
    public static class PublisherFollowStateChanged {
        public String publisherId;
        public PublisherFollowStateChanged(String publisherId) {
            this.publisherId = publisherId;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the activity leaves with the slide-down animation.
        overridePendingTransition(R.anim.nothing, R.anim.slide_down);
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        final PublisherActivity activity;
        /**
         * Spec used to create this holder's view; onBindViewHolder reads it to decide the divider.
         */
        ItemViewFactory$ItemSpec itemSpec;
        public ItemViewHolder(PublisherActivity activity, View itemView) {
            super(itemView);
            this.activity = activity;
        }
    }

    static class EndCardViewHolder extends RecyclerView.ViewHolder {
        final PublisherActivity activity;
        public EndCardViewHolder(PublisherActivity activity, View itemView) {
            super(itemView);
            this.activity = activity;
            // Fills the end card text with the publisher name and sets a font loaded from the app
            // assets.
            TextView more = (TextView) itemView.findViewById(R.id.more_stories_tips);
            Context context = itemView.getContext();
            more.setText(context.getString(R.string.more_stories_from_publisher, activity.publisherName));
            more.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Fakt-Normal.otf"));
        }
    }

    class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        final PublisherActivity activity;
        private List<ItemGroup> itemGroups = new ArrayList<>();
        /**
         * Maps a view type (the layout res id from getItemViewType) to the last spec that produced
         * it, so onCreateViewHolder can rebuild a view from only the view type.
         */
        private HashMap<Integer, ItemViewFactory$ItemSpec> specCache = new HashMap<>();

        RecyclerViewAdapter(PublisherActivity activity) {
            this.activity = activity;
        }

        public void setItemGroups(List<ItemGroup> itemGroups) {
            this.itemGroups = itemGroups;
            // Cached specs refer to the old groups, so they are dropped with each new list.
            specCache.clear();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            // View type 0 is the end card: getItemViewType returns 0 for the position past the
            // last group.
            if (viewType == 0) {
                // End card view
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.publisher_endcard, parent, false);
                viewHolder = new EndCardViewHolder(activity, view);
            } else {
                // Item group view
                ItemViewFactory$ItemSpec itemSpec = specCache.get(viewType);
                View view = activity.itemViewFactory.createView(parent.getContext(), itemSpec, parent);
                viewHolder = new ItemViewHolder(activity, view);
                ((ItemViewHolder) viewHolder).itemSpec = itemSpec;
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder baseViewHolder, int position) {
            if (baseViewHolder instanceof ItemViewHolder) {
                BaseItemViewHolder viewHolder = BaseItemViewHolder.getViewHolder(baseViewHolder.itemView);
                // position is the adapter index, which equals the group index for all rows before
                // the end card.
                final ItemGroup itemGroup = activity.getItemGroup(position);
                viewHolder.bindItem(itemGroup, activity.displayOptions);
                if (viewHolder.divider != null) {
                    viewHolder.divider.setVisibility(ItemViewFactory.isUnsupportedGroup(((ItemViewHolder) baseViewHolder).itemSpec) ? View.VISIBLE : View.GONE);
                }
                viewHolder.setOnItemViewClickListener(new BaseItemViewHolder.OnItemViewClickListener() {
                    @Override
                    public void onItemViewClick(BaseItemViewHolder viewHolder, View view, int index) {
                        // index is the position of the clicked item inside the group; the row is
                        // then refreshed so its read state can be redrawn.
                        Item item = itemGroup.items.get(index);
                        activity.openItem(item);
                        notifyItemChanged(position);
                    }
                });
            } else if (baseViewHolder instanceof EndCardViewHolder) {
                baseViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (BoxerApplication.shouldInstallFlipboard()) {
                            Intent intent = new Intent(activity, InstallFlipboardDialog.class);
                            intent.putExtra("extra_campaign", "briefing_publisher");
                            activity.startActivity(intent);
                        } else {
                            // The feed id is decoded then encoded so it appears in the
                            // custom-scheme URL encoded exactly once, whether or not it arrived
                            // encoded.
                            String urlString = "flipboard://showSection/" + Uri.encode(Uri.decode(feedId));
                            FlipboardUtil.openUrl(activity, urlString, publisherName);
                        }
                        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.open_flipboard, UsageEvent.EventCategory.general);
                        event.set(CommonEventData.type, "profile");
                        event.set(CommonEventData.section_id, feedId);
                        event.set(CommonEventData.nav_from, "endcard");
                        event.submit();
                    }
                });
            }
        }

        /**
         * Returns the layout res id of the group at this position, or 0 for the end card and empty
         * groups, and stores the spec under that id for onCreateViewHolder.
         */
        @Override
        public int getItemViewType(int position) {
            ItemGroup itemGroup = activity.getItemGroup(position);
            int columnCount = 0;
            if (itemGroup != null && itemGroup.items.size() > 0) {
                ItemViewFactory$ItemSpec itemSpec = activity.createItemSpec(itemGroup, position);
                columnCount = activity.itemViewFactory.getLayoutResId(itemSpec);
                specCache.put(columnCount, itemSpec);
            }
            return columnCount;
        }

        @Override
        public int getItemCount() {
            // With three groups the count is four, the last being the end card; an empty stream
            // shows nothing at all.
            int count = itemGroups.size();
            // Show end card view card if the stream is not empty
            return count != 0 ? count + 1 : count;
        }
    }
}
