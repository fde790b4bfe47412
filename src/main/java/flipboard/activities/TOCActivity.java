/*
 * Hosts the table-of-contents screen. onCreate builds a TOCView over the section list held by
 * FlipboardManager, starting at the page index from the launching intent, and asks for
 * first-launch or reloaded sections when the list looks empty. Each resume does three things: it
 * registers a sync-failure observer that onPause removes again, moves the item lists of most
 * sections into FeedItemCache on a background thread, and runs refreshSectionsIfStale.
 * Connectivity events run that same refresh check. A quick single-finger swipe that starts near
 * the right edge, seen in dispatchTouchEvent, opens the connected-accounts screen, as do the
 * drawer and account click handlers.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import flipboard.app.R;
import app.onboarding.FirstLaunchManager;
import messages.AppLogger;
import flipboard.gui.toc.TOCPage;
import flipboard.gui.toc.TOCView;
import flipboard.io.ConnectedEvent;
import flipboard.io.ConnectivityEvent;
import flipboard.model.ConfigFirstLaunch;
import app.util2.ActivityTracker;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardRequestService;
import flipboard.io.FeedItemCache;
import flipboard.service.Section;
import flipboard.service.SocialService;
import com.flipboard.util.Observer;
import app.rx.ObservableLifecycleKt;
import tracking.LaunchTracker;
import ads.CrashReporter;
import flipboard.util.DragHelper;
import com.flipboard.util.Log;
import flipboard.gui.search.SearchPhoneActivity;

import java.util.List;

import kotlin.collections.EmptyList;
import io.reactivex.rxjava3.functions.Consumer;

public class TOCActivity extends FlipboardActivity {
    /**
     * Built in onCreate; several methods below use it without a null check, so they require
     * onCreate to have got past its isFinishing guard.
     */
    public TOCView tocView;
    /**
     * True until the first onResume has run its refresh step.
     */
    private boolean firstResume = true;
    /**
     * Holds the observer added in onResume so that onPause can remove that same instance; null
     * while paused or when the list is read-only.
     */
    private Observer<SocialService, SocialService.SyncStatus, Object> sectionListener;

    /**
     * Skips all setup when the activity is already finishing, leaving tocView null.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isFinishing()) {
            SocialService sectionList = FlipboardManager.getInstance().getSectionList();

            // Track if the toc was empty
            if (sectionList.sections == null || sectionList.sections.size() <= 1) {
                // A list of at most one section counts as empty. If user state shows the user
                // emptied it, that is only logged; otherwise it is reported as an error and
                // first-launch sections are fetched, but only when a first-launch config exists.
                if (sectionList.hasUserState()) {
                    Log.main.warning("User removed all TOC tiles");
                } else {
                    CrashReporter.report(new IllegalStateException("No sections in TOC"), null);
                    Log.main.warning("Have to load default TOC, because it's empty.");
                    ConfigFirstLaunch conf = FirstLaunchManager.INSTANCE.getFirstLaunchConfig();
                    if (conf != null) {
                        sectionList.fetchFirstLaunchSections();
                    }
                }
            }
            Intent intent = getIntent();

            { // normal case
                // Handles widget launch tracking before the view is built; onNewIntent repeats
                // this for later intents.
                handleIntent(intent);

                // A missing extra means page 0, the first TOC page.
                int startPageIndex = intent.getIntExtra("extra_start_page_index", 0);
                int numPages = sectionList.sections.size();
                tocView = new TOCView(this);
                tocView.setCurrentViewIndex(startPageIndex);
                setContentView(tocView);

                TOCView.log.info("Starting TOC activity: N sections = %d", numPages);

                // Load sections if necessary
                if (!sectionList.hasSections() && !sectionList.isReadOnly()) {
                    // Reload only when the list has no sections and may be written; a read-only
                    // list is left as it is.
                    sectionList.reload();
                }
                // The subscription lasts until the activity is destroyed, and only ConnectedEvent
                // notices trigger the stale check, so regaining the network can refresh the list.
                ObservableLifecycleKt.bindUntilDestroy(FlipboardManager.getInstance().getNetworkManager().getEvents()
                        .events(), TOCActivity.this)
                        .subscribe(new Consumer<ConnectivityEvent>() {
                            @Override
                            public final void accept(ConnectivityEvent notice) {
                                if (notice instanceof ConnectedEvent) {
                                    refreshSectionsIfStale();
                                }
                            }
                        });
            }
        }
    }

    /**
     * Watches drags only on a TOC page after the first (index above 0) while the inherited
     * touchEnabled flag is set, using the inherited dragHelper state. The event is always passed
     * on to the superclass, so detecting a swipe never consumes it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (tocView.getCurrentViewIndex() > 0 && touchEnabled) {
            int contentWidth = getContentContainer().getWidth();
            if (dragHelper != null) {
                DragHelper helper = dragHelper;
                boolean swiped = false;
                // Only a single-finger drag that started near the right edge can open the content drawer
                if (!helper.cancelled && ev.getPointerCount() <= 1
                        && contentWidth - helper.startX < DragHelper.swipeThreshold) {
                    float rawX = ev.getRawX();
                    // Vertical travel includes the helper's stored offset; once its absolute value
                    // reaches maxVerticalDistance the drag is cancelled, and nothing here clears
                    // cancelled again.
                    float deltaY = helper.offsetY + (ev.getRawY() - helper.startY);
                    float deltaX;
                    boolean reversed;
                    // In right-to-left layouts the sign of deltaX and the sense of reversed are
                    // mirrored, so the same checks below apply to the opposite horizontal
                    // direction.
                    if (getContentContainer().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                        deltaX = helper.startX - rawX + helper.offsetX;
                        reversed = helper.lastX > rawX;
                    } else {
                        deltaX = rawX - helper.startX + helper.offsetX;
                        reversed = helper.lastX < rawX;
                    }
                    // A move back past the last recorded x is skipped for this event without
                    // cancelling the drag.
                    if (!reversed) {
                        if (Math.abs(deltaY) >= DragHelper.maxVerticalDistance) {
                            helper.cancelled = true;
                        } else if (!(deltaX > 0.0F || -deltaX < DragHelper.minSwipeDistance)) {
                            // Reached only when deltaX is zero or below and its magnitude is at
                            // least minSwipeDistance, so the finger has travelled far enough in
                            // the swipe direction.
                            long elapsed = ev.getEventTime() - helper.startTime;
                            // Velocity is the rounded, scaled x travel per millisecond times 1000.
                            // For example, with pixelScale 1, deltaX -200 and 100 ms elapsed,
                            // (int)(-199.5) is -199, and |-199 / 100| * 1000 gives 1990, which is
                            // then compared with half of swipeThreshold.
                            int velocity = (int) (Math.abs((float) (int) (deltaX * DragHelper.pixelScale + 0.5) / elapsed) * 1000.0F);
                            if (velocity >= DragHelper.swipeThreshold / 2) {
                                swiped = true;
                            } else if (elapsed >= 500L) {
                                helper.cancelled = true;
                            }
                        }
                    }
                }
                if (swiped) {
                    // Clearing dragHelper stops the rest of this gesture from opening the screen a
                    // second time.
                    dragHelper = null;

                    startActivity(GenericFragmentActivity.createIntent(this, "", GenericFragmentActivity.TYPE_CONNECTED_ACCOUNTS, "toc"));
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Only re-runs launch tracking for the new intent; it neither changes the TOC page nor calls
     * setIntent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.handleIntent(intent);
    }

    /**
     * Tracks the launch only when the launch_from extra equals widget; a missing extra is ignored.
     */
    private void handleIntent(Intent intent) {
        String launcherFrom = intent.getStringExtra("launch_from");
        if (launcherFrom != null && launcherFrom.equals("widget")) {
            // Logs the intent that was checked, which may be the one passed in via onNewIntent.
            LaunchTracker.trackLaunch(intent, null, null, null);
        }
    }

    /**
     * Adding the observer here and removing it in onPause keeps at most one sync observer attached
     * while the activity is visible.
     */
    @Override
    protected void onResume() {
        super.onResume();
        final SocialService sectionList = FlipboardManager.getInstance().getSectionList();

        if (!sectionList.isReadOnly()) {
            // Only SYNC_FAILED is acted on, by showing the never-synced error; every other status
            // is ignored.
            sectionListener = new Observer<SocialService, SocialService.SyncStatus, Object>() {
                @Override
                public void notify(SocialService source, SocialService.SyncStatus event, Object data) {
                    switch (event) {
                        case SYNC_FAILED: // Notify user through the UI
                            AppLogger.showError(TOCActivity.this, getResources().getString(R.string.never_synced_message));
                            break;
                        default:
                            break;
                    }
                }
            };
            sectionList.addObserver(sectionListener);
        }

        // The loop below reads the list at run time, not the local captured above.

        // Sections that aren't kept loaded drop their items
        FlipboardManager.runInBackground(new Runnable() {
            @SuppressWarnings("unchecked")
            public void run() {
                // Cover-stories sections are made sure to be loaded. Every other section that has
                // items and is not local-only, loading or synthetic has them saved to
                // FeedItemCache first and only then swapped for an empty list, so nothing is
                // dropped before it is stored.
                for (Section section : FlipboardManager.getInstance().getSectionList().sections) {
                    if (!section.isCoverStories()) {
                        if (!section.isLocalOnly()
                                && !section.isLoading()
                                && !section.isSynthetic()
                                && !section.getItems().isEmpty()) {
                            FeedItemCache.saveItems(section, false);
                            // The raw List cast lets the Kotlin EmptyList singleton be assigned as
                            // the item list; this is the unchecked conversion the annotation
                            // suppresses.
                            section.setItems((List) EmptyList.INSTANCE);
                        }
                    } else {
                        section.ensureLoaded();
                    }
                }
            }
        });

        ActivityTracker.onResumed(this);

        if (firstResume) {
            refreshSectionsIfStale();
            firstResume = false;
        } else {
            refreshSectionsIfStale();
        }

        // Pushes the current connection state to every page, since it may have changed while the
        // activity was in the background.
        boolean isConnected = FlipboardManager.getInstance().getNetworkManager().isConnected();
        for (TOCPage tocPage : tocView.getPages()) {
            tocPage.setConnected(isConnected);
        }
    }

    /**
     * Does nothing, not even clearing the refreshing indicator, when no network is available.
     * Otherwise it asks the section list whether a fetch is due for the current time and, if so,
     * refreshes user info; each path that does not start a full sync turns the TOCView refreshing
     * indicator off.
     */
    private void refreshSectionsIfStale() {
        if (FlipboardManager.getInstance().getNetworkManager().isNetworkAvailable()) {
            final SocialService tocSection = FlipboardManager.getInstance().getSectionList();
            final long currentTime = System.currentTimeMillis();
            if (tocSection.shouldRefreshFetch(currentTime)) {
                tocSection.refreshUserInfo(new FlipboardRequestService.Callback() {
                    @Override
                    public void onSuccess(Object result) {
                        // A full sync needs an unmetered connection and at least 600000 ms (10
                        // minutes) since the last refresh, measured from currentTime taken before
                        // the request. For example, with the last refresh 540000 ms before that,
                        // the gap is too small and only the indicator is cleared.
                        boolean shouldRefresh = !FlipboardManager.getInstance().getNetworkManager().isMetered()
                                && (currentTime - tocSection.getLastRefreshTime()) >= 600000L;

                        if (shouldRefresh) {
                            tocSection.syncUserState();
                        } else {
                            if (tocView != null) {
                                tocView.setRefreshing(false);
                            }
                        }
                    }

                    @Override
                    public void onFailure(String message) {
                        Log.main.warning("Refreshing user info failed: " + message);
                        if (tocView != null) {
                            tocView.setRefreshing(false);
                        }
                    }
                });
            } else {
                if (tocView != null) {
                    tocView.setRefreshing(false);
                }
            }
        }
    }

    /**
     * Closes any open panels and detaches the sync observer before the superclass pause runs.
     */
    @Override
    protected void onPause() {
        if (tocView != null && tocView.isPanelOpen()) {
            tocView.closePanels();
        }
        if (sectionListener != null) {
            FlipboardManager.getInstance().getSectionList().removeObserver(sectionListener);
            sectionListener = null;
        }
        super.onPause();
    }

    /**
     * Keep track of current view when rotating or popping back to the TOC from another activity
     *
     * @param outState Activity instance state bundle
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under flip_position and read back in onRestoreInstanceState, which the platform
        // calls only after onCreate has built tocView.
        outState.putInt("flip_position", tocView.getCurrentViewIndex());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restore current index of the Views
        if (savedInstanceState.containsKey("flip_position")) {
            tocView.setCurrentViewIndex(savedInstanceState.getInt("flip_position"));
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Syncs the sections when the network is available, otherwise tells the user it isn't.
     */
    public final void refreshSections() {
        SocialService sectionList = FlipboardManager.getInstance().getSectionList();
        if (FlipboardManager.getInstance().getNetworkManager().isConnected()) {
            sectionList.syncUserState();
        } else {
            AppLogger.showError(this, getResources().getString(
                    R.string.network_not_available));
        }
        // Panels are closed whether or not the sync was started.
        if (tocView.isPanelOpen()) { // close panels if they are open
            tocView.closePanels();
        }
    }

    /**
     * Always opens the phone search screen and returns true to mark the search request as handled.
     */
    @Override
    public boolean onSearchRequested() {
        startActivity(new Intent(this, SearchPhoneActivity.class));
        return true;
    }

    /**
     * Back first closes open panels; only when none are open does it fall through to the default
     * handling.
     */
    @Override
    public void onBackPressed() {
        if (tocView.isPanelOpen()) {
            tocView.closePanels();
        } else {
            super.onBackPressed();
        }
    }

    public void onPageClicked(View v) {
        // If panels are open, close.
        if (tocView.isPanelOpen()) {
            tocView.closePanels();
        }
    }

    /**
     * Both click handlers open the same connected-accounts screen as the edge swipe and differ
     * only in the last argument: simple_content_guide here, avatar below and toc for the swipe.
     */
    public void openContentDrawer(View v) {
        startActivity(GenericFragmentActivity.createIntent(this, "", GenericFragmentActivity.TYPE_CONNECTED_ACCOUNTS, "simple_content_guide"));
    }

    public void onAccountClicked(View v) {
        startActivity(GenericFragmentActivity.createIntent(this, "", GenericFragmentActivity.TYPE_CONNECTED_ACCOUNTS, "avatar"));
    }

    @Override
    public final String getPageName() {
        return "toc";
    }

}
