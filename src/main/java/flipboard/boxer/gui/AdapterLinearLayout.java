/*
 * Shows one child view per adapter position in a LinearLayout and rebuilds those views each time
 * the registered adapter reports a data change; an invalidation detaches the adapter and clears
 * every child. setAdapter moves the one shared observer from the old adapter to the new one, then
 * calls refreshViews.
 */
package flipboard.boxer.gui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;

/**
 * A simple LinearLayout that is bound to an adapter.
 * Whenever the data model behind the adapter changes, the layout is rebuilt.
 */
public class AdapterLinearLayout extends LinearLayout {

	private Adapter adapter;
	private DataSetObserver dataSetObserver = new DataSetObserver() {
		@Override
		public final void onChanged() {
			refreshViews();
		}

		@Override
		public final void onInvalidated() {
			setAdapter(null);
		}
	};

	public AdapterLinearLayout(Context context) {
		super(context);
	}

	public AdapterLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdapterLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setAdapter(Adapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(dataSetObserver);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(dataSetObserver);
		}
		refreshViews();
	}

	/**
	 * Trims surplus children first, then replaces child i with adapter.getView(i, oldView, this),
	 * passing in the removed child so the adapter may reuse it; a null view adds no child at that
	 * index.
	 */
	final void refreshViews() {
		if (adapter != null) {
			if (getChildCount() > adapter.getCount()) {
				removeViews(adapter.getCount(), getChildCount() - adapter.getCount());
			}

			for (int i = 0; i < adapter.getCount(); i++) {
				View oldView = getChildAt(i);
				if (oldView != null) {
					removeViewAt(i);
				}
				View view = adapter.getView(i, oldView, this);
				if (view != null) {
					addView(view, i);
				}
			}
		} else {
			removeAllViews();
		}
		requestLayout();
	}
}
