/*
 * Connects a header to its layout: finds the title, color strip, fold arrow and overflow views,
 * stores the first three in the header's fields, and attaches click handlers that call its
 * methods. The views that get listeners are also kept in the returned unbinder so unbind can
 * detach them. findRequiredView fails with the given description when a view is not found.
 */
package flipboard.boxer.gui.section;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.boxer.app.R;

public class FeedStickyHeaderView$$ViewBinder<T extends FeedStickyHeaderView>
		implements ViewBinder<T>
{
	@Override
	public Unbinder bind(Finder finder, T target, Object source)
	{
		FeedStickyHeaderView$$ViewBinder$InnerUnbinder<T> unbinder = createUnbinder(target);
		View view = (View) finder.findRequiredView(source, R.id.feed_topic_header_text,
				"field 'titleTextView' and method 'onTitleClick'");
		target.titleTextView = ((TextView) finder.castView(view, R.id.feed_topic_header_text,
				"field 'titleTextView'"));
		unbinder.titleClickTarget = view;
		view.setOnClickListener(new FeedStickyHeaderView$$ViewBinder$1(this, target));

		target.topicColor = ((View) finder.findRequiredView(source, R.id.topic_color, "field 'topicColor'"));

		view = (View) finder.findRequiredView(source, R.id.fold_image, "field 'foldImage' and method 'onFoldClick'");
		target.foldImage = ((ImageView) finder.castView(view, R.id.fold_image, "field 'foldImage'"));
		unbinder.foldClickTarget = view;
		view.setOnClickListener(new FeedStickyHeaderView$$ViewBinder$2(this, target));

		view = (View) finder.findRequiredView(source, R.id.feed_topic_header_overflow,
				"method 'onCoverOverFlowClick'");
		unbinder.overflowClickTarget = view;
		view.setOnClickListener(new FeedStickyHeaderView$$ViewBinder$3(this, target));
		return unbinder;
	}

	/**
	 * Overridable factory for the unbinder that bind fills in.
	 */
	protected FeedStickyHeaderView$$ViewBinder$InnerUnbinder<T> createUnbinder(T target)
	{
		return new FeedStickyHeaderView$$ViewBinder$InnerUnbinder<>(target);
	}
}
