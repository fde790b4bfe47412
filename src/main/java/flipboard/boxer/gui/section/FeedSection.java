package flipboard.boxer.gui.section;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import flipboard.boxer.gui.FeedFragment;
import flipboard.boxer.gui.FeedFragment.OnFeedItemClickListener;
import flipboard.boxer.model.ItemGroup;
import flipboard.toolbox.RecycleBin;

/**
 * Implements view and data bindings of a generic {@link android.widget.ListAdapter}.
 */
public interface FeedSection {
	/**
	 * Identifier of this section.
	 */
	String getSectionId();

	/**
	 * Number of rows; positions run from 0 to getCount() - 1.
	 */
	int getCount();

	/**
	 * May return null when no group exists at the position.
	 */
	ItemGroup getItemGroup(int position);

	// ListAdapter overrides
	long getStableId();

	/**
	 * View type for the row, so recycled views match.
	 */
	int getItemViewType(int position);

	/**
	 * Return a {@link View} representing the header for this section
	 * @param recycleBin an bin containing recyclable views
	 * @param parent the parent to use
	 * @return the header view
	 */
	View getHeaderView(RecycleBin<Class> recycleBin, ViewGroup parent);

	/**
	 * Set any necessary listeners on the header view
	 * @param header the header to use
	 * @param clickListener the listener set by the user
	 */
	void setHeaderListener(View header, FeedFragment.OnFeedItemClickListener clickListener);

	/**
	 * The listener may be null; implementations then ignore the click.
	 */
	void onItemClick(AdapterView<?> parent, View view, int position, long id, FeedFragment.OnFeedItemClickListener listener);

	View getView(int position, View convertView, ViewGroup parent, FeedFragment.OnFeedItemClickListener listener);

	/**
	 * Called when the section is detached.
	 */
	void onDetach();
}
