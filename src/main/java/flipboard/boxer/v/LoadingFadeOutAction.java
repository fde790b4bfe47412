package flipboard.boxer.v;

import android.view.View;

/**
 * The end of the loading overlay's fade: the overlay goes.
 */
class LoadingFadeOutAction implements Runnable {
    private final View loading;

    LoadingFadeOutAction(VDetailActivity activity, View loading) {
        this.loading = loading;
    }

    @Override
    public void run() {
        loading.setVisibility(View.GONE);
    }
}
