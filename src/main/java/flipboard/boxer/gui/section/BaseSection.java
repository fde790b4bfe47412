/*
 * Empty default implementation of a feed section: no rows, an empty id, view type -1, no groups
 * and placeholder views. Subclasses override just the parts they fill, and reach the context
 * through getContext.
 */
package flipboard.boxer.gui.section;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import flipboard.boxer.gui.FeedFragment;
import flipboard.boxer.gui.FeedFragment.OnFeedItemClickListener;
import flipboard.boxer.model.ItemGroup;
import flipboard.toolbox.RecycleBin;

public class BaseSection implements FeedSection {
	private final Context context;

	public BaseSection(Context context) {
		this.context = context;
	}

	protected Context getContext() {
		return context;
	}

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public String getSectionId() {
		return "";
	}

	@Override
	public int getItemViewType(int position) {
		return -1;
	}

	@Override
	public ItemGroup getItemGroup(int position) {
		return null;
	}

	@Override
	public long getStableId() {
		// Long.MIN_VALUE serves as the stable id of a section with no content of its own.
		return Long.MIN_VALUE;
	}

	@Override
	public View getHeaderView(RecycleBin<Class> recycleBin, ViewGroup parent) {
		return createPlaceholderView();
	}

	@Override
	public void setHeaderListener(View header, FeedFragment.OnFeedItemClickListener listener) {
		// NO-OP
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id, FeedFragment.OnFeedItemClickListener listener) {
		// NO-OP
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent, FeedFragment.OnFeedItemClickListener listener) {
		return createPlaceholderView();
	}

	@Override
	public void onDetach() {
		// NO-OP
	}

	/**
	 * A fresh view on each call, set GONE so it takes no layout space and marked will-not-draw so
	 * drawing is skipped.
	 */
	private View createPlaceholderView() {
		View view = new View(context);
		view.setVisibility(View.GONE);
		view.setWillNotDraw(true);
		return view;
	}
}
