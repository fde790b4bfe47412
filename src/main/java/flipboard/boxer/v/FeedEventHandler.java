/*
 * Observes feed fetches for the feed activity. Each updated feed is rebuilt into rows while the
 * sports result is ignored, and the progress dialog closes when a fetch ends.
 */
package flipboard.boxer.v;

import flipboard.boxer.model.FeedResponse;
import flipboard.boxer.model.SportsResponse;
import flipboard.boxer.settings.FeedManager;

/**
 * Turns a new feed into pages, and closes the updating dialog when a fetch ends.
 */
class FeedEventHandler implements FeedManager.FeedObserver {
    private final VFeedActivity activity;

    FeedEventHandler(VFeedActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFetchStarted() {
    }

    @Override
    public void onFeedUpdated(FeedResponse result, SportsResponse sportsResult) {
        activity.buildFeedRows(result);
    }

    @Override
    public void onFetchFinished(boolean success) {
        // Clearing the field after dismiss makes a later finish a no-op, whether or not the fetch
        // succeeded.
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
            activity.progressDialog = null;
        }
    }
}
