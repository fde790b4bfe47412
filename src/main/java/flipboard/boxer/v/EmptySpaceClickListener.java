package flipboard.boxer.v;

import android.view.View;

/**
 * A tap on the empty screen beside the article closes it.
 */
class EmptySpaceClickListener implements View.OnClickListener {
    private final VDetailActivity activity;

    EmptySpaceClickListener(VDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
