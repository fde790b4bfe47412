/*
 * Used as the end action of the loading overlay's fade once an RSS or fallback page is web-ready;
 * it sets the view to GONE.
 */
package flipboard.boxer.gui;

import android.view.View;

class DetailViewFragment$HideOnWebReady implements Runnable {
    DetailViewFragment$HideOnWebReady(DetailViewFragment fragment, View view) {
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
