package flipboard.activities;

import android.view.View;

import androidx.fragment.app.Fragment;

import flipboard.flip.PageOffsetNotifier;
import flipboard.util.Logger;

/**
 * Fragment that reports when it becomes visible to or hidden from the user.
 */
public abstract class VisibilityAwareFragment extends LifecycleFragment {
    private static final Logger logger = Logger.get2("pages");
    private final String simpleName = getClass().getSimpleName();
    // Tracks this Fragment's visibility hint.
    private boolean userVisible = true;

    /**
     * Called when a fragment is visible to the user.
     */
    public void onBecameVisible(boolean isResuming) {
        logger.debug("> %s , isResuming: %s", simpleName, isResuming);
        View view = getView();
        if (view != null) {
            PageOffsetNotifier.dispatchPageOffset(view, true);
        }
    }

    /**
     * Called when a fragment is hidden from the user.
     */
    public void onBecameHidden(boolean isPausing) {
        logger.debug("  %s < , isPausing: %s", simpleName, isPausing);
        View view = getView();
        if (view != null) {
            PageOffsetNotifier.dispatchPageOffset(view, false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Fragment parent = getParentFragment();
        // Pausing counts as hiding only when this fragment and its parent, if any, are both marked
        // visible.
        if (userVisible && (parent == null || parent.getUserVisibleHint())) {
            onBecameHidden(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Fragment parent = getParentFragment();
        // Same rule as onPause: resuming counts as shown only when this fragment and any parent
        // are visible.
        if (userVisible && (parent == null || parent.getUserVisibleHint())) {
            onBecameVisible(true);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hint changes made while not resumed only update the flag; onResume or onPause reports
        // them later.
        if (isResumed()) {
            // Only notify while the fragment is resumed.
            if (isVisibleToUser) {
                onBecameVisible(false);
            } else {
                onBecameHidden(false);
            }
        }
        userVisible = isVisibleToUser;
    }

}
