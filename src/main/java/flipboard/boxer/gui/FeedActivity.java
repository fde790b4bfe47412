/*
 * Hosts the main feed screen: it holds back the feed behind a data-use dialog until use is
 * accepted, then plays or skips the intro and switches the panel manager to its topics state.
 * Pull-to-refresh starts forced feed updates through FeedManager, and a FeedManager observer turns
 * the refresh spinner on and off and enables pulling only once a fetch has succeeded. Bus events
 * resize what the user may do: a visible detail view blocks refresh and swipe-to-dismiss, topic
 * changes recolor the status bar or push subscriptions to the server. The bus registration and
 * FeedManager observer added in onCreate are removed again in onDestroy.
 */
package flipboard.boxer.gui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.otto.Subscribe;

import flipboard.boxer.BoxerApplication;
import flipboard.boxer.app.R;
import flipboard.boxer.gcm.GcmNotificationHelper;
import flipboard.boxer.model.FeedResponse;
import flipboard.boxer.model.SportsResponse;
import flipboard.boxer.network.FleaClient;
import flipboard.boxer.settings.FeedManager;
import flipboard.boxer.settings.TopicManager;
import flipboard.toolbox.AndroidUtil;

public class FeedActivity extends SwipeToDismissActivity implements SwipeRefreshLayout.OnRefreshListener {

    CocktailPanelManager cocktailPanelManager = new CocktailPanelManager(this);
    SwipeRefreshLayout refreshLayout;
    private MainFragment mainFragment;

    /**
     * State has been restored
     */
    private boolean restored;

    private TopicManager topicManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor2(Color.BLACK);

        // Any saved state means the activity is being recreated, and playIntro then skips the
        // first-launch intro instead of replaying it.
        restored = savedInstanceState != null;

        topicManager = TopicManager.getInstance();

        setSwipeEnabled(true);

        int topicCycleCount = getResources().getInteger(R.integer.endcard_topics_count);
        FleaClient.getInstance().setEndcardTopicsCounts(topicCycleCount);

        setContentView(R.layout.main);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.topic_news, R.color.topic_celebrity, R.color.topic_science, R.color.topic_business);

        mainFragment = (MainFragment) getSupportFragmentManager().findFragmentById(R.id.main_view_container);

        // When a panel is attached, the activity marks a dialog as showing and keeps the panel
        // hidden until the intro completion moves it to TOPICS.
        if (cocktailPanelManager.attachPanel()) {
            setDialogShowing(true);
            cocktailPanelManager.setState(CocktailPanelManager.State.HIDE);
        }

        // The dialog-dismissed flag is read only from saved state, so on a fresh start only the
        // stored acceptance in BoxerApplication can skip the dialog.
        boolean dataWarningDismissed = savedInstanceState != null && savedInstanceState.getBoolean("data_use_dismissed", false);
        if (dataWarningDismissed || BoxerApplication.instance.isDataUseAccepted()) {
            playIntro(true);
        } else {
            // Until the user accepts, the feed is hidden over a black window background.
            refreshLayout.setVisibility(View.GONE);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

            // After recreation the dialog shown by an earlier instance is found by its tag, so no
            // second copy is shown.
            DataUseDialogFragment dialog = (DataUseDialogFragment) getSupportFragmentManager().findFragmentByTag("data_use_dialog");
            if (dialog == null) {
                dialog = DataUseDialogFragment.newInstance();
                dialog.show(getSupportFragmentManager(), "data_use_dialog");
            }
            // The listener is set in both branches because a dialog found by tag still holds no
            // listener from this instance.
            dialog.setPositiveListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Accepting restores a transparent background and shows the feed, starts the
                    // intro animated rather than delayed, then asks for a feed and registers for
                    // push notifications.
                    getWindow().setBackgroundDrawable(new ColorDrawable(0));
                    refreshLayout.setVisibility(View.VISIBLE);
                    playIntro(false);
                    FeedManager.getInstance().requestUpdate();

                    SharedPreferences preferences = getSharedPreferences("shared_preferences", MODE_PRIVATE);
                    GcmNotificationHelper.register(FeedActivity.this, preferences);
                }
            });
        }

        // With no valid feed yet, pull-to-refresh starts disabled; feedObserver enables it after
        // the first successful fetch.
        if (FeedManager.getInstance().getValidFeed() == null) {
            refreshLayout.setEnabled(false);
        }
        FeedManager.getInstance().addObserver(feedObserver);

        BoxerApplication.instance.bus.register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BoxerApplication.instance.bus.unregister(this);

        FeedManager.getInstance().removeObserver(feedObserver);
        cocktailPanelManager.unsubscribe();
    }

    @Override
    protected void onStart() {
        super.onStart();

        BoxerApplication.instance.getUsageManager();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With no cached feed, a ResetEvent clears the fragment's list and resets this status bar
        // color through the bus.
        if (!FeedManager.getInstance().hasCachedFeed()) {
            BoxerApplication.instance.bus.post(new ResetEvent());
        }

        if (FeedManager.getInstance().shouldRefreshFeed()) {
            FeedManager.getInstance().requestUpdate();
        }
    }

    @Subscribe
    public void onReset(ResetEvent event) {
        setStatusBarColor2(Color.BLACK);
    }

    /**
     * With immediate true (data use already accepted) the intro starts after 800 ms; after the
     * dialog it starts at once with the other flag set. Without the first-launch extra, or after
     * recreation, the intro view is removed straight away and the panel goes to TOPICS.
     */
    void playIntro(boolean immediate) {
        registerCrashManager();

        final IntroAnimationView intro = (IntroAnimationView) findViewById(R.id.intro);
        Runnable onComplete = new Runnable() {
            @Override
            public void run() {
                ((ViewGroup) intro.getParent()).removeView(intro);

                cocktailPanelManager.setState(CocktailPanelManager.State.TOPICS);
            }
        };

        if (getIntent().getBooleanExtra("extra_first_launch", false) && !restored) {
            intro.setVisibility(View.VISIBLE);
            intro.setEndView(mainFragment.getView());
            intro.setCompletionRunnable(onComplete);
            if (immediate) {
                intro.startIntro(800, false);
            } else {
                intro.startIntro(0, true);
            }
        } else {
            onComplete.run();
        }
    }

    @Override
    public void onBackPressed() {
        // While the fragment reports a detail showing, back is not passed to the default handling,
        // so the activity stays open.
        if (mainFragment == null || !mainFragment.isDetailShowing()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onRefresh() {
        FeedManager.getInstance().requestUpdate(true);
    }

    @Subscribe
    public void detailVisibleStateChanged(DetailViewFragment$VisibleStateChangedEvent event) {
        // A visible detail view turns off both pull-to-refresh and swipe-to-dismiss; hiding it
        // turns both back on.
        refreshLayout.setEnabled(!event.visible);
        setSwipeEnabled(!event.visible);
    }

    @Subscribe
    public void topicsChanged(TopicManager.TopicsChanged event) {
        // Send the selected topic ids to the server
        FleaClient.getInstance().setSubscriptions(AndroidUtil.getDeviceId(), topicManager.getTopics().topicIds);
    }

    @Subscribe
    public void topicChanged(FeedAdapter$TopicChangedEvent event) {
        setStatusBarColor2(TopicManager.getTopicColor(this, event.topic));
    }

    public static class ResetEvent {}

    private FeedManager.FeedObserver feedObserver = new FeedManager.FeedObserver() {

        @Override
        public void onFetchStarted() {
            // The spinner is shown only when pulling is enabled, so a first load with no feed does
            // not show the refresh indicator.
            if (refreshLayout.isEnabled()) {
                refreshLayout.setRefreshing(true);
            }
        }

        @Override
        public void onFetchFinished(boolean success) {
            // Only a successful fetch enables pulling; a failure leaves a still-disabled layout
            // disabled, but the spinner is always stopped.
            if (success && !refreshLayout.isEnabled()) {
                refreshLayout.setEnabled(true);
            }
            refreshLayout.setRefreshing(false);
        }

        @Override
        public void onFeedUpdated(FeedResponse feedResponse, SportsResponse sportsResponse) {
            // Feed updates are shown by FeedFragment's observer.
        }
    };
}
