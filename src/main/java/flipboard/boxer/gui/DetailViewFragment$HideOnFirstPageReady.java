/*
 * Used as the end action of the loading overlay's fade after the first magazine page is ready; it
 * sets the faded view to GONE.
 */
package flipboard.boxer.gui;

import android.view.View;

class DetailViewFragment$HideOnFirstPageReady implements Runnable {
    DetailViewFragment$HideOnFirstPageReady(DetailViewFragment fragment, View view) {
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
