/*
 * Draws a feed section's topic header that can unfold a wrapped, centered grid of subtopic chips
 * below the title row and fold it away as the list scrolls. setTopic builds the chip list,
 * onMeasure lays the chips out once and grows the height by subtopicAreaHeight times
 * expandFraction, dispatchDraw paints them, and onTouchEvent turns taps into toggles. setOffsetY
 * shrinks the chip area first and only then passes the remaining offset to the parent layout. Fold
 * state and net subtopic toggles live in static maps keyed by topic, so a view bound to a topic
 * again restores them, and an event bus keeps other headers of the same topic in step.
 */
package flipboard.boxer.gui.section;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.squareup.otto.Subscribe;

import flipboard.boxer.BoxerApplication;
import flipboard.boxer.app.R;
import flipboard.boxer.gui.OffsetLayout;
import flipboard.boxer.gui.item.CoverView;
import flipboard.boxer.model.Briefing;
import flipboard.boxer.model.TopicState;
import flipboard.boxer.settings.FeedManager;
import flipboard.boxer.settings.TopicManager;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.RecycleBin;
import flipboard.toolbox.RecycleBin$Recyclable;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class FeedStickyHeaderView extends OffsetLayout implements RecycleBin$Recyclable {

	private static final String TAG = "FeedStickyHeaderView";

	@BindView(R.id.feed_topic_header_text) TextView titleTextView;
	@BindView(R.id.topic_color) View topicColor;
	@BindView(R.id.fold_image) ImageView foldImage;

	private int paddingTop;
	private int paddingSide;
	private int headerHeight;
	private int measuredHeight;
	private int rowSpacing;
	private int chipPadding;
	private int chipSpacing;
	private int chipExtraWidth;
	private int textBaseline;

	private Paint backgroundPaint;
	private TextPaint textPaint;

	/**
	 * Share of the chip area shown, 0 to 1; onMeasure multiplies subtopicAreaHeight by it, and
	 * both the expand animator and setOffsetY write it.
	 */
	float expandFraction;
	/**
	 * Full chip area height in px, valid only once subtopicHeightMeasured is true.
	 */
	private int subtopicAreaHeight;
	private float touchDownX;
	private float touchDownY;
	private int touchSlop;
	private boolean touchPressed;

	private int topicAccentColor;
	/**
	 * Null when TopicManager has no subtopic states for the topic; then the fold arrow is hidden
	 * and no chips are drawn or hit.
	 */
	private List<FeedStickyHeaderView$SubtopicInfo> subtopics;
	private boolean sticky;
	/**
	 * Its values reach the private setExpandFraction through the update listener added in init;
	 * the property name finds no public setter.
	 */
	private ObjectAnimator expandAnimator = ObjectAnimator.ofFloat(this, "expandFraction", 0f, 1f).setDuration(200);
	/**
	 * Added in setBriefing and removed in onAddToBin, so each bind adds it once.
	 */
	private Animator.AnimatorListener animatorListener = new FeedStickyHeaderView$ExpandAnimatorListener(this);
	/**
	 * Static, so fold state is shared by every header of a topic and survives recycling;
	 * saveHeaderState writes it and restoreHeaderState reads it.
	 */
	private static HashMap<String, FeedStickyHeaderView$TopicHeaderViewInfo> topicHeaderInfos = new HashMap<>();
	/**
	 * Per topic, the subtopic ids toggled an odd number of times since the grid was last expanded;
	 * toggleSubtopic maintains it and resetSubtopicSelection reads and clears it.
	 */
	private static HashMap<String, LinkedList<String>> checkedSubtopicsByTopic = new HashMap<>();

	private int iconOffsetY;
	private int iconInset;
	private Bitmap iconBitmap;
	private Bitmap checkedIconBitmap;
	/**
	 * Whether the previous setOffsetY call was shrinking the chip area, so the call that leaves
	 * that range can snap expandFraction.
	 */
	private boolean wasResizingSubtopics;
	private boolean subtopicHeightMeasured;
	private String topicTitle;

	boolean expanded;
	String topic;
	FeedStickyHeaderView$OnTopicStateChangedListener onStateChangeListener;


	@OnClick(R.id.feed_topic_header_text)
	void onTitleClick() {
		onFoldClick();
	}

	@OnClick(R.id.fold_image)
	void onFoldClick() {
		// A sticky header scrolled past half its offset range ignores the click.
		if (isFoldAvailable()) {
			return;
		}
		boolean expanded = !this.expanded;
		setExpanded(expanded, true);
		resetSubtopicSelection(expanded);
		if (onStateChangeListener != null) {
			onStateChangeListener.onFoldStateChanged(topic, expanded);
		}
		// Only the sticky header broadcasts; it marks itself so its own onFoldChanged skips the
		// event.
		if (sticky) {
			FeedStickyHeaderView$OnFoldChangedEvent event = new FeedStickyHeaderView$OnFoldChangedEvent(topic, expanded);
			event.markRecorded(this);
			BoxerApplication.instance.bus.post(event);
		}
	}

	@OnClick(R.id.feed_topic_header_overflow)
	public void onCoverOverFlowClick() {
		CoverView.openProfile(getContext());
	}

	private boolean isFoldAvailable() {
		return sticky && getOffsetRatio() > 0.5f;
	}

	/**
	 * Expanding clears the topic's toggle list; collapsing with at least one net toggle asks
	 * FeedManager for an update, so a subtopic toggled on and back off triggers none.
	 */
	private void resetSubtopicSelection(boolean expand) {
		LinkedList<String> checkedSubtopics = checkedSubtopicsByTopic.get(topic);
		if (expand) {
			if (checkedSubtopics != null) {
				checkedSubtopics.clear();
			}
		} else if (checkedSubtopics != null && !checkedSubtopics.isEmpty()) {
			FeedManager.getInstance().requestUpdate(true);
		}
	}

	/**
	 * Adds the id if absent and removes it if present, so the list holds only net changes; the map
	 * entry is created on first use.
	 */
	void toggleSubtopic(String subtopic) {
		LinkedList<String> checkedSubtopics = checkedSubtopicsByTopic.get(topic);
		if (checkedSubtopics == null) {
			checkedSubtopics = new LinkedList<>();
		}
		if (checkedSubtopics.contains(subtopic)) {
			checkedSubtopics.remove(subtopic);
		} else {
			checkedSubtopics.add(subtopic);
		}
		checkedSubtopicsByTopic.put(topic, checkedSubtopics);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		ButterKnife.bind(this);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		BoxerApplication.instance.bus.register(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		BoxerApplication.instance.bus.unregister(this);
	}

	public FeedStickyHeaderView(Context context) {
		super(context);
		init(context);
	}

	public FeedStickyHeaderView(Context context, AttributeSet attr) {
		super(context, attr);
		init(context);
	}

	public FeedStickyHeaderView(Context context, AttributeSet attr, int defStyle) {
		this(context, attr);
		init(context);
	}

	/**
	 * Converts dp sizes once per view. textBaseline centers text in a chip: with headerHeight 32
	 * px and ascent -12 px it is (32 + 12) / 2 = 22, so the glyphs span 10 to 22.
	 */
	private void init(Context context) {
		backgroundPaint = new Paint();
		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		paddingTop = AndroidUtil.dpToPx(context, 12f);
		paddingSide = AndroidUtil.dpToPx(context, 6f);
		headerHeight = AndroidUtil.dpToPx(getContext(), 32f);
		chipPadding = AndroidUtil.dpToPx(getContext(), 12f);
		chipExtraWidth = AndroidUtil.dpToPx(getContext(), 36f);
		chipSpacing = AndroidUtil.dpToPx(getContext(), 8f);
		rowSpacing = AndroidUtil.dpToPx(getContext(), 8f);
		iconInset = AndroidUtil.dpToPx(getContext(), 34f);
		iconOffsetY = AndroidUtil.dpToPx(getContext(), 0f);
		textPaint.setTextSize(AndroidUtil.dpToPx(context, 12f));
		textPaint.setTypeface(Typeface.createFromAsset(context.getAssets(), context.getString(R.string.sans_serif_normal)));
		Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
		textBaseline = (int) (((headerHeight - fontMetrics.ascent) / 2));

		iconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.subtopic_icon);
		checkedIconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.subtopic_icon_checked);
		// Routes each animated value to setExpandFraction, whose requestLayout makes the height
		// follow the animation.
		expandAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setExpandFraction((Float) animation.getAnimatedValue());
			}
		});
	}

	/**
	 * Maps a scroll offset to the visible share of the chip area: with subtopicAreaHeight 100 and
	 * offsetY -30, fraction is 0.3 and the result 0.7. Offsets past the area clamp to 0, and 0 is
	 * returned while collapsed or unmeasured.
	 */
	private float offsetToFraction(int offsetY) {
		if (expanded && subtopicHeightMeasured) {
			float fraction = (float) -offsetY / subtopicAreaHeight;
			// special offset value: keep the current expansion
			if (offsetY == -2147483647) {
				fraction = 1 - expandFraction;
			} else if (fraction > 1f) {
				fraction = 1f;
			}
			return 1f - fraction;
		}
		return 0f;
	}

	/**
	 * True while the offset still falls inside the chip area, which includes any positive offset.
	 */
	private boolean shouldResizeSubtopics(int offsetY) {
		return expanded && subtopicHeightMeasured && -offsetY < subtopicAreaHeight;
	}

	/**
	 * Once the chip area is used up, shifts the offset so the header itself starts moving from
	 * zero; with area 100, offsetY -130 becomes -30.
	 */
	private int adjustOffset(int offsetY) {
		if (expanded && subtopicHeightMeasured) {
			offsetY += subtopicAreaHeight;
		}
		return offsetY;
	}

	/**
	 * While the offset is inside the chip area, only the area shrinks and the header stays at
	 * offset 0; past it, the header takes the rest of the offset. The title scale then follows the
	 * parent's offset ratio.
	 */
	@Override
	public void setOffsetY(int offsetY) {
		float fraction = offsetToFraction(offsetY);
		boolean shouldResizeSubtopicArea = shouldResizeSubtopics(offsetY);
		if (shouldResizeSubtopicArea) {
			setExpandFraction(fraction);
			super.setOffsetY(0);
		} else {
			if (wasResizingSubtopics && !shouldResizeSubtopicArea) {
				if (fraction > 0.9f) {
					// if the subtopics have been showed mostly, expand it fully
					setExpandFraction(1f);
				} else {
					// hide all subtopics
					setExpandFraction(0f);
				}
			}
			offsetY = adjustOffset(offsetY);
			super.setOffsetY(offsetY);
		}
		wasResizingSubtopics = shouldResizeSubtopicArea;
		float progress = getOffsetRatio();
		updateTitleScale(progress);
		Log.d(TAG,
				"setOffsetY " +
						"fraction=" + fraction +
						";shouldResizeSubtopicArea=" + shouldResizeSubtopicArea +
						";offsetY=" + offsetY +
						";expanded=" + expanded +
						";progress=" + progress +
						";topic=" + topic +
						";expandFraction=" + expandFraction +
						";subtopicHeightMeasured=" + subtopicHeightMeasured
		);

	}

	/**
	 * Scales the title from full size at progress 0 down to the collapsed-to-full text size ratio
	 * at progress 1, and fades the fold arrow by (1 - progress)^5, so at progress 0.5 its alpha is
	 * about 0.03.
	 */
	private void updateTitleScale(float progress) {
		float remainProgress = 1f - progress;
		float coeff = getResources().getDimension(R.dimen.text_size_topic_heading_collapsed) / getResources().getDimension(R.dimen.text_size_topic_heading);
		float scale = coeff + remainProgress * (1 - coeff);
		titleTextView.setScaleX(scale);
		titleTextView.setScaleY(scale);

		remainProgress = (float) Math.pow(remainProgress, 5);
		foldImage.setAlpha(remainProgress);
	}

	/**
	 * Saves this topic's fold state before clearing the fields, and removes the listener
	 * setBriefing added, so the next bind starts collapsed and adds it once.
	 */
	@Override
	public void onAddToBin(RecycleBin bin) {
		saveHeaderState();
		expanded = false;
		expandFraction = 0f;
		topic = null;
		expandAnimator.removeListener(animatorListener);
	}

	@Override
	public void onRemoveFromBin(RecycleBin bin) {
	}

	/**
	 * Uses the bound views, so it must run after onFinishInflate; restoring after setTopic loads
	 * the state saved for the new topic.
	 */
	public void setBriefing(Briefing briefing) {
		topicColor.setBackgroundColor(TopicManager.getTopicColor(getContext(), briefing.topic.id));
		setTopic(briefing.topic.id);
		restoreHeaderState();
		expandAnimator.addListener(animatorListener);
	}

	public void setSticky(boolean sticky) {
		this.sticky = sticky;
	}

	/**
	 * Private, so only the animator's update listener and setOffsetY change it; requestLayout
	 * reruns onMeasure to apply the new height.
	 */
	private void setExpandFraction(float fraction) {
		this.expandFraction = fraction;
		requestLayout();
	}

	public void setOnStateChangeListener(FeedStickyHeaderView$OnTopicStateChangedListener onStateChangeListener) {
		this.onStateChangeListener = onStateChangeListener;
	}

	/**
	 * Rebuilds the chips from TopicManager's state map in its iteration order, each with its
	 * stored checked flag, and marks the layout stale so the next onMeasure places them.
	 */
	public void setTopic(String topic) {
		this.topic = topic;
		topicTitle = TopicManager.getTopicTitle(getContext(), topic);
		Map<String, TopicState> states = TopicManager.getInstance().getSubtopicStates(topic);
		if (states != null) {
			subtopicHeightMeasured = false;
			subtopics = new ArrayList<>(states.size());
			for (Map.Entry<String, TopicState> entry : states.entrySet()) {
				FeedStickyHeaderView$SubtopicInfo subtopic = new FeedStickyHeaderView$SubtopicInfo(this);
				subtopic.id = entry.getKey();
				TopicState state = entry.getValue();
				subtopic.name = state.name;
				subtopic.checked = state.state;
				subtopics.add(subtopic);
			}
		} else {
			subtopics = null;
			// With no chips there is nothing to lay out, and this keeps onMeasure from iterating a
			// null list.
			subtopicHeightMeasured = true;
		}
		topicColor.setBackgroundColor(TopicManager.getTopicColor(getContext(), topic));
		topicAccentColor = TopicManager.getSubtopicColor(getContext(), topic);
		titleTextView.setText(topicTitle);

		updateFoldImageVisibility();
	}

	private void updateFoldImageVisibility() {
		// hide the arrow if there are no subtopics
		if (subtopics != null) {
			foldImage.setVisibility(View.VISIBLE);
		} else {
			foldImage.setVisibility(View.GONE);
		}
	}

	private void updateFoldIcon(boolean expanded) {
		if (expanded) {
			foldImage.setImageResource(R.drawable.arrowup);
		} else {
			foldImage.setImageResource(R.drawable.arrowdown);
		}
	}

	/**
	 * Does nothing when the state is unchanged, and cancels a running animation first. Expanding
	 * sets expanded at once and animates 0 to 1; collapsing keeps expanded true and runs down to
	 * 0, leaving ExpandAnimatorListener to clear the flag once the fraction is 0.
	 */
	private void setExpanded(boolean expanded, boolean animate) {
		if (this.expanded != expanded) {
			if (expandAnimator.isStarted()) {
				expandAnimator.cancel();
			}
			if (expanded) {
				this.expanded = expanded;
				updateFoldIcon(expanded);
				if (animate) {
					expandAnimator.setFloatValues(0f, 1f);
					expandAnimator.start();
				} else {
					expandFraction = 1f;
				}
			} else {
				updateFoldIcon(expanded);
				if (animate) {
					// Reverse plays end to start, so the fraction falls from its current value to
					// 0 instead of jumping to 1.
					expandAnimator.setFloatValues(0f, expandFraction);
					expandAnimator.reverse();
				} else {
					expandFraction = 0f;
				}
			}
		}
	}

	/**
	 * Lays the chips out only while subtopicHeightMeasured is false, then adds the visible part of
	 * the chip area to the height from super.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		measuredHeight = getMeasuredHeight();
		if (!subtopicHeightMeasured) {
			int x = paddingSide;
			int y = paddingTop;
			Queue<FeedStickyHeaderView$SubtopicInfo> rowInfo = new ArrayDeque<>();

			for (int i = 0; i < subtopics.size(); i++) {
				FeedStickyHeaderView$SubtopicInfo info = subtopics.get(i);
				// Chip width is text width plus padding plus room for the icon.
				int dx = (int) (textPaint.measureText(info.name) + chipPadding + chipExtraWidth);
				// A chip that would cross the right padding closes the current row, which is
				// placed before this chip starts a new one.
				if (x + dx > width - paddingSide) {
					// lay out the finished row centered
					int l = (width - paddingSide - x + chipSpacing) / 2 + paddingSide;
					while (!rowInfo.isEmpty()) {
						FeedStickyHeaderView$SubtopicInfo s = rowInfo.poll();
						s.left = l;
						s.top = y;
						// right held the chip width until now, so adding l turns it into the right
						// edge.
						s.right += l;
						s.bottom = headerHeight + y;
						s.textX = l + chipPadding;
						s.textY = textBaseline + y;
						s.iconX = s.right - iconInset;
						s.iconY = iconOffsetY + y;
						l = s.right + chipSpacing;
					}
					x = paddingSide;
					y += headerHeight + rowSpacing;
				}
				info.right = dx;
				rowInfo.offer(info);
				x += dx + chipSpacing;

				// The last chip always flushes its row, centered the same way.
				if (i == subtopics.size() - 1) {
					int l = (width - paddingSide - x + chipSpacing) / 2 + paddingSide;
					while (!rowInfo.isEmpty()) {
						FeedStickyHeaderView$SubtopicInfo s = rowInfo.poll();
						s.left = l;
						s.top = y;
						s.right += l;
						s.bottom = headerHeight + y;
						s.textX = l + chipPadding;
						s.textY = textBaseline + y;
						s.iconX = s.right - iconInset;
						s.iconY = iconOffsetY + y;
						l = s.right + chipSpacing;
					}
				}
			}

			// Bottom of the last row plus a bottom margin equal to paddingTop; with an empty chip
			// list it is paddingTop + headerHeight + paddingTop.
			subtopicAreaHeight = y + headerHeight + paddingTop;
			subtopicHeightMeasured = true;
		}

		// expandFraction scales the added height, so 0.5 shows half the chip area.
		int height = measuredHeight + (int) ((isCollapsed() ? 0 : subtopicAreaHeight * expandFraction));
		setMeasuredDimension(width, height);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		// Chip coordinates are relative to the area below the header row, hence measuredHeight in
		// every y.
		if (expandFraction > 0 && isExpanded()) {
			backgroundPaint.setColor(TopicManager.getTopicColor(getContext(), topic));
			// Matches the fill alpha to the color strip view's alpha, mapped from 0..1 to 0..255.
			backgroundPaint.setAlpha((int) (topicColor.getAlpha() * 255f));
			backgroundPaint.setStyle(Paint.Style.FILL);
			canvas.drawRect(0, measuredHeight, getWidth(), getHeight(), backgroundPaint);
			backgroundPaint.setStrokeWidth(AndroidUtil.dpToPx(getContext(), 2f));
			backgroundPaint.setColor(Color.WHITE);
			if (subtopics != null) {
				for (int i = 0; i < subtopics.size(); i++) {
					FeedStickyHeaderView$SubtopicInfo info = subtopics.get(i);
					float scale = info.scale;
					boolean transform = scale != 1f;
					// Scales around the chip center for the toggle pulse; the inverse scale below
					// restores the canvas for the next chip.
					if (transform) {
						canvas.scale(scale, scale, (info.left + info.right) / 2, measuredHeight + (info.top + info.bottom) / 2);
					}
					if (info.checked) {
						backgroundPaint.setStyle(Paint.Style.FILL);
						backgroundPaint.setAlpha(240);
						// Checked chips are filled and grown by 1 dp on each side, with the icon
						// tinted in the accent color; unchecked ones get a faint 2 dp outline and
						// a white icon.
						canvas.drawRect(
								info.left - AndroidUtil.dpToPx(getContext(), 1f),
								measuredHeight + info.top - AndroidUtil.dpToPx(getContext(), 1f),
								info.right + AndroidUtil.dpToPx(getContext(), 1f),
								measuredHeight + info.bottom + AndroidUtil.dpToPx(getContext(), 1f),
								backgroundPaint
						);
						backgroundPaint.setColorFilter(new PorterDuffColorFilter(topicAccentColor, PorterDuff.Mode.SRC_IN));
						canvas.drawBitmap(checkedIconBitmap, info.iconX, measuredHeight + info.iconY, backgroundPaint);
						backgroundPaint.setColorFilter(null);
					} else {
						backgroundPaint.setStyle(Paint.Style.STROKE);
						backgroundPaint.setAlpha(100);
						canvas.drawRect(
								info.left,
								measuredHeight + info.top,
								info.right,
								measuredHeight + info.bottom,
								backgroundPaint
						);
						backgroundPaint.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
						canvas.drawBitmap(iconBitmap, info.iconX, measuredHeight + info.iconY, backgroundPaint);
						backgroundPaint.setColorFilter(null);
					}
					textPaint.setColor(info.checked ? topicAccentColor : Color.WHITE);
					canvas.drawText(info.name, info.textX, measuredHeight + info.textY, textPaint);
					if (transform) {
						canvas.scale(1 / scale, 1 / scale, (info.left + info.right) / 2, measuredHeight + (info.top + info.bottom) / 2);
					}
				}
			}
		}
	}

	/**
	 * Claims the down event so later events arrive; a move beyond touch slop or a cancel drops the
	 * press, and an up with the press still held becomes a tap at the down point.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				touchPressed = true;
				touchDownX = event.getX();
				touchDownY = event.getY();
				return true;
			case MotionEvent.ACTION_MOVE:
				if (touchPressed) {
					if (Math.abs(touchDownX - event.getX()) > touchSlop ||
							Math.abs(touchDownY - event.getY()) > touchSlop) {
						touchPressed = false;
						return false;
					}
					return true;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				if (touchPressed) {
					touchPressed = false;
					return false;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (touchPressed) {
					touchPressed = false;
					handleTap(touchDownX, touchDownY);
					return false;
				}
				break;
		}
		return super.onTouchEvent(event);
	}

	private void handleTap(float x, float y) {
		FeedStickyHeaderView$SubtopicInfo subtopic = findSubtopicAt(x, y);
		if (subtopic != null) {
			onSubtopicTapped(subtopic);
		}
	}

	/**
	 * Hit test with strict bounds, so edges miss; the first chip containing the point wins.
	 */
	private FeedStickyHeaderView$SubtopicInfo findSubtopicAt(float x, float y) {
		if (subtopics != null) {
			for (FeedStickyHeaderView$SubtopicInfo s : subtopics) {
				if (s.left < x && s.top + measuredHeight < y && s.right > x && s.bottom + measuredHeight > y) {
					return s;
				}
			}
		}
		return null;
	}

	private void onSubtopicTapped(FeedStickyHeaderView$SubtopicInfo subtopic) {
		subtopic.toggle();
	}

	/**
	 * Stores only a settled state: the fraction is 1 when expanded and 0 otherwise, whatever the
	 * animation had reached.
	 */
	final void saveHeaderState() {
		FeedStickyHeaderView$TopicHeaderViewInfo info = new FeedStickyHeaderView$TopicHeaderViewInfo();
		info.expanded = expanded;
		if (expanded) {
			info.expandFraction = 1f;
		} else {
			info.expandFraction = 0f;
		}

		topicHeaderInfos.put(topic, info);
	}

	/**
	 * With nothing saved for the topic the current fields stay as they are; the arrow icon is
	 * synced either way.
	 */
	public void restoreHeaderState() {
		FeedStickyHeaderView$TopicHeaderViewInfo info = topicHeaderInfos.get(topic);
		if (info != null) {
			expanded = info.expanded;
			expandFraction = info.expandFraction;
		}
		updateFoldIcon(expanded);
	}

	/**
	 * Mirrors a toggle made in another header, matching chips by subtopic id alone; the poster
	 * marked its header, so that header skips its own event. Nothing is written back to
	 * TopicManager here.
	 */
	@Subscribe
	public void onSubtopicCheckChanged(FeedStickyHeaderView$OnSubtopicStateChangedEvent event) {
		if (event.wasNotRecorded(this)) {
			if (subtopics != null) {
				for (FeedStickyHeaderView$SubtopicInfo info : subtopics) {
					if (info.id.equals(event.subtopicId)) {
						info.checked = event.checked;
					}
				}
			}
			event.markRecorded(this);
		}
	}

	/**
	 * Only headers of the same topic follow, animating to the new state and saving it.
	 */
	@Subscribe
	public void onFoldChanged(FeedStickyHeaderView$OnFoldChangedEvent event) {
		if (event.topic.equals(topic) && event.wasNotRecorded(this)) {
			setExpanded(event.expanded, true);
			saveHeaderState();
			event.markRecorded(this);
		}
	}
}
