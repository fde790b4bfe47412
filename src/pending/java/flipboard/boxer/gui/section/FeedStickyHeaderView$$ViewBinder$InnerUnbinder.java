/*
 * Undoes a header binding: unbind clears the three click listeners and nulls the header's view
 * fields. bind must set all three click targets first, and a second unbind throws because target
 * is already null.
 */
package flipboard.boxer.gui.section;

import android.view.View;

import butterknife.Unbinder;

public class FeedStickyHeaderView$$ViewBinder$InnerUnbinder<T extends FeedStickyHeaderView> implements Unbinder
{
	View titleClickTarget;
	View foldClickTarget;
	View overflowClickTarget;
	private T target;

	protected FeedStickyHeaderView$$ViewBinder$InnerUnbinder(T target)
	{
		this.target = target;
	}

	@Override
	public final void unbind()
	{
		// A null target marks bindings already cleared, so unbind works once.
		if (this.target == null) throw new IllegalStateException("Bindings already cleared.");
		clearViews(this.target);
		this.target = null;
	}

	protected void clearViews(T target)
	{
		this.titleClickTarget.setOnClickListener(null);
		target.titleTextView = null;
		target.topicColor = null;
		this.foldClickTarget.setOnClickListener(null);
		target.foldImage = null;
		this.overflowClickTarget.setOnClickListener(null);
	}
}
