package flipboard.boxer.v;

import android.view.ViewGroup;

/**
 * The end of the intro: the intro view goes, the pages stay.
 */
class IntroEndAction implements Runnable {
    private final VFeedActivity activity;

    IntroEndAction(VFeedActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.introView.getParent() != null) {
            ((ViewGroup) activity.introView.getParent()).removeView(activity.introView);
        }
    }
}
