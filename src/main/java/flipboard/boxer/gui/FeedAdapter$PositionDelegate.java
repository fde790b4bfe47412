/*
 * Handles a single adapter position: its view, item group, view type and clicks. The adapter
 * builds a new one for each lookup.
 */
package flipboard.boxer.gui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import flipboard.boxer.model.ItemGroup;

interface FeedAdapter$PositionDelegate {
    View getView(View view, ViewGroup viewGroup, FeedFragment.OnFeedItemClickListener onFeedItemClickListener);

    ItemGroup getItemGroup();

    int getViewType();

    void onItemClick(AdapterView<?> adapterView, View view, long id, FeedFragment.OnFeedItemClickListener onFeedItemClickListener);
}
