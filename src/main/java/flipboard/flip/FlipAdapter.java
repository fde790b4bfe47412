package flipboard.flip;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies pages to a flipping view group by position. Any object may stand for a page, as long as
 * isViewFromObject can match it back to its view.
 */
public abstract class FlipAdapter {
	private DataSetObservable observable = new DataSetObservable();

	public abstract int getCount();

	public abstract Object instantiateItem(ViewGroup viewPager, int position);

	public abstract void destroyItem(ViewGroup viewPager, int position, Object object);

	/**
	 * Check whether the object represents the view
	 *
	 * @param v      View created in {@link #instantiateItem}
	 * @param object Object returned from {@link #instantiateItem}
	 * @return true if the view represents the object
	 */
	public abstract boolean isViewFromObject(View v, Object object);

	public void startUpdate(ViewGroup viewPager) {
	}

	public void setPrimaryItem(ViewGroup viewPager, int position, Object object) {
	}

	public void finishUpdate(ViewGroup viewPager) {
	}

	public Parcelable saveState() {
		return null;
	}

	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	public int getItemPosition(Object object) {
		return -1;
	}

	/**
	 * DataSetObservable calls every registered observer's onChanged synchronously, so the data
	 * must already be updated when this is called.
	 */
	public void notifyDataSetChanged() {
		observable.notifyChanged();
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		observable.registerObserver(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		observable.unregisterObserver(observer);
	}
}
