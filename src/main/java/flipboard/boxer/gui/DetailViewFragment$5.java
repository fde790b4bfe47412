package flipboard.boxer.gui;

import android.view.View;

/**
 * Same end action, used for RSS and fallback pages.
 */
class DetailViewFragment$5 implements Runnable {
    DetailViewFragment$5(DetailViewFragment fragment, View view) {
        this.fragment = fragment;
        this.view = view;
    }

    final DetailViewFragment fragment;
    final View view;

    @Override
    public void run() {
        this.view.setVisibility(View.GONE);
    }
}
