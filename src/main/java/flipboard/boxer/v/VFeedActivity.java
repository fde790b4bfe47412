/*
 * Shows the briefing feed as horizontally flipped pages and opens a tapped item in
 * VDetailActivity. onCreate binds views, plays or skips the intro, picks an adapter by dual-screen
 * mode, fills it from the cached valid feed, then registers a feed observer, requests an update
 * and joins the event bus for topic changes. buildFeedRows groups each briefing's items into pages
 * of one to three. A topic change, or releasing an over-flip past the threshold, requests a new
 * feed and shows a progress dialog when requestUpdate returns true. onDestroy undoes the
 * registrations and dismisses the dialog.
 */
package flipboard.boxer.v;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.otto.Subscribe;

import flipboard.boxer.BoxerApplication;
import flipboard.boxer.app.R;
import flipboard.boxer.settings.FeedManager;
import flipboard.boxer.settings.FeedManager.FeedObserver;
import flipboard.boxer.settings.ReadStateManager;
import flipboard.boxer.settings.TopicManager;
import flipboard.boxer.gui.BoxerActivity;
import flipboard.boxer.gui.IntroAnimationView;
import flipboard.boxer.model.Briefing;
import flipboard.boxer.model.FeedResponse;
import flipboard.boxer.model.Image;
import flipboard.boxer.model.Item;
import flipboard.boxer.network.FleaClient;
import flipboard.flip.FlipView;
import flipboard.flip.FlipView.OverFlipListener;
import flipboard.toolbox.AndroidUtil;

import app.util2.ViewPool;
import dualscreen.DualScreen;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VFeedActivity extends BoxerActivity implements ItemClickListener, OverFlipListener {
    @BindView(R.id.intro)
    IntroAnimationView introView;
    @BindView(R.id.flip)
    FlipView flipView;

    /**
     * showUpdatingDialog dismisses any earlier dialog before replacing it; onDestroy dismisses and
     * clears it.
     */
    ProgressDialog progressDialog;

    private FeedAdapter adapter;

    /**
     * True when recreated from saved state, which stops the intro from replaying after rotation or
     * process restore.
     */
    private boolean wasRestored;
    private View refreshIcon;
    private TextView refreshText;

    /**
     * Added to FeedManager in onCreate and removed in onDestroy, so the activity is not notified
     * after it is gone.
     */
    private FeedObserver feedEventListener = new FeedEventHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor2(0xFF000000);
        wasRestored = savedInstanceState != null;

        setContentView(R.layout.v_activity_feed);

        getWindow().setBackgroundDrawable(null);
        new VFeedActivity$$ViewBinder<VFeedActivity>().bind(this, getWindow().getDecorView());

        showIntroAnimation();

        if (new DualScreen(this).getMode() == DualScreen.Mode.FULL) {
            adapter = new FullScreenFeedAdapter(this, this);
        } else {
            adapter = new PhoneFeedAdapter(this, this);
        }

        // Inflated with flipView only for layout params and not attached; flipView shows it and
        // reports progress to onOverFlipProgress and onOverFlipReleased.
        View overFlipPage = getLayoutInflater().inflate(R.layout.v_over_flip_start_page, flipView, false);
        refreshIcon = overFlipPage.findViewById(R.id.refresh_icon);
        refreshText = (TextView) overFlipPage.findViewById(R.id.refresh_text);
        flipView.setOverFlipStartPage(overFlipPage, this);

        flipView.setOffscreenPageLimit(2);
        flipView.setOrientation(FlipView.Orientation.HORIZONTAL);
        flipView.setAdapter(adapter);

        // Pages are built from the cached feed first so content shows before the requested update
        // arrives; a null feed gives an empty list.
        buildFeedRows(FeedManager.getInstance().getValidFeed());
        FeedManager.getInstance().addObserver(feedEventListener);
        FeedManager.getInstance().requestUpdate();

        // Register to listen for topic changes.
        BoxerApplication.instance.bus.register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ViewPool.clear();
        FeedManager.getInstance().removeObserver(feedEventListener);
        BoxerApplication.instance.bus.unregister(this);
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void showIntroAnimation() {
        Runnable introEndAction = new IntroEndAction(this);
        // The intro plays only for the first-launch extra on a fresh start; otherwise the end
        // action runs at once, so both paths finish the same way.
        if (getIntent().getBooleanExtra("extra_first_launch", false) && !wasRestored) {
            introView.setVisibility(View.VISIBLE);
            introView.setEndView(findViewById(R.id.main_view_container));
            introView.setCompletionRunnable(introEndAction);
            introView.startIntro(800, false);
        } else {
            introEndAction.run();
        }
    }

    /**
     * Per briefing, the head item becomes a page of its own if it is a large image, at most once
     * per briefing. Otherwise the remaining count decides: 1 or 2 make one page; 4 make 2+2 when
     * the fourth has no image, else fall through to default; any other count takes 3. Example: 7
     * items, none large, give 3, then 4 remain; with an imageless fourth that becomes 3,2,2,
     * otherwise 3,3,1. Size 0 ends the loop, so default always has 3 items to take.
     */
    void buildFeedRows(FeedResponse feedResponse) {
        List<Page> pages = new ArrayList<Page>();
        if (feedResponse != null) {
            for (Briefing briefing : feedResponse.feed) {
                List<Item> items = new LinkedList<Item>(briefing.items);
                int maxLargeImages = 1;
                while (!items.isEmpty()) {
                    // Only the head of the list is checked, and maxLargeImages starting at 1
                    // limits this to one single-item page per briefing.
                    if (maxLargeImages > 0 && isLargeImage(items.get(0))) {
                        pages.add(new Page(briefing.topic, new ArrayList<Item>(items.subList(0, 1))));
                        items.remove(0);
                        maxLargeImages--;
                        continue;
                    }
                    switch (items.size()) {
                        case 4:
                            // When the fourth item has an image, no break runs and control falls
                            // into default, which takes three.
                            if (items.get(3).image == null) {
                                pages.add(new Page(briefing.topic, new ArrayList<Item>(items.subList(0, 2))));
                                items.remove(0);
                                items.remove(0);
                                pages.add(new Page(briefing.topic, new ArrayList<Item>(items.subList(0, 2))));
                                items.remove(0);
                                items.remove(0);
                                break;
                            }
                        default:
                            pages.add(new Page(briefing.topic, new ArrayList<Item>(items.subList(0, 3))));
                            items.remove(0);
                            items.remove(0);
                            items.remove(0);
                            break;

                        case 1:
                            pages.add(new Page(briefing.topic, new ArrayList<Item>(items.subList(0, 1))));
                            items.remove(0);
                            break;

                        case 2:
                            pages.add(new Page(briefing.topic, new ArrayList<Item>(items.subList(0, 2))));
                            items.remove(0);
                            items.remove(0);
                            break;
                    }
                }
            }
        }

        // Replaces the adapter's whole page list, including with an empty list.
        adapter.setPages(pages);
    }

    /**
     * The biggest image version must match the full display height and the full width on a phone,
     * or half the width in full dual-screen mode. Example: on a 2000x1200 display in full mode it
     * needs width at least 1000 and height at least 1200.
     */
    private boolean isLargeImage(Item item) {
        boolean largeImage = false;
        if (item.image != null) {
            Image image = item.image.biggest();
            if (new DualScreen(this).getMode() == DualScreen.Mode.FULL) {
                if (image.width >= getResources().getDisplayMetrics().widthPixels / 2 && image.height >= getResources().getDisplayMetrics().heightPixels)
                    largeImage = true;
            } else {
                if (image.width >= getResources().getDisplayMetrics().widthPixels && image.height >= getResources().getDisplayMetrics().heightPixels)
                    largeImage = true;
            }
        }
        return largeImage;
    }

    @Override
    public void onItemClick(Item item, View itemView, boolean isLeftScreen) {
        // The item is marked read before the detail screen opens.
        ReadStateManager.getInstance().markRead(item);
        startActivity(VDetailActivity.createIntent(this, item, isLeftScreen));
        overridePendingTransition(R.anim.slide_up, R.anim.nothing);
    }

    /**
     * Delivered by the bus registered in onCreate; sends the new topic ids to the server with the
     * device id, then refetches the feed.
     */
    @Subscribe
    public void topicsChanged(TopicManager.TopicsChanged event) {
        FleaClient.getInstance().setSubscriptions(
                AndroidUtil.getDeviceId(),
                TopicManager.getInstance().getTopics().topicIds);
        if (FeedManager.getInstance().requestUpdate()) {
            showUpdatingDialog();
        }
    }

    @Override
    public void onOverFlipProgress(float flipProgress) {
        boolean releaseReady = (flipProgress > 0.8490790955648089);
        // Progress is scaled as radians to degrees times eight; for example, 0.5 gives about 229
        // degrees of icon spin.
        refreshIcon.setRotation((float) (flipProgress / Math.PI * 180 * 8));
        refreshText.setText(releaseReady ? R.string.release_to_refresh : R.string.flip_to_refresh);
    }

    @Override
    public void onOverFlipReleased(float flipProgress) {
        // Uses the same threshold as onOverFlipProgress, so the "release to refresh" label matches
        // what releasing does.
        boolean releaseReady = (flipProgress > 0.8490790955648089);
        if (releaseReady) {
            if (FeedManager.getInstance().requestUpdate()) {
                showUpdatingDialog();
            } else {
                Toast.makeText(this, R.string.you_are_up_to_date, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Dismissing first keeps an earlier dialog from staying on screen once the field points at the
     * new one.
     */
    private void showUpdatingDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.updating_content));
        progressDialog.show();
    }

}
