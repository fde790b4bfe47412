/*
 * Feed section that shows one topic briefing as rows of item groups. setBriefing turns unplayable
 * video items into articles, then groupItems merges runs of consecutive items whenever the view
 * factory says one item's layout spans several. Each row is described to the factory by a spec
 * built on demand, which picks its layout and creates its view; getView binds the group and a
 * click listener onto the holder. Header fold and subtopic changes become usage events.
 */
package flipboard.boxer.gui.section;

import android.content.Context;
import android.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import flipboard.boxer.gui.FeedFragment;
import flipboard.boxer.gui.FeedFragment.OnFeedItemClickListener;
import flipboard.boxer.gui.item.BaseItemViewHolder;
import flipboard.boxer.gui.item.ItemViewFactory;
import flipboard.boxer.gui.item.ItemViewFactory$ItemSpec;
import flipboard.boxer.model.Briefing;
import flipboard.boxer.model.Item;
import flipboard.boxer.model.ItemGroup;
import flipboard.boxer.settings.TopicManager;
import flipboard.boxer.util.YouTubeUtil;
import flipboard.toolbox.RecycleBin;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.toolbox.usage.UsageEvent.CommonEventData;
import flipboard.toolbox.usage.UsageEvent.EventAction;
import flipboard.toolbox.usage.UsageEvent.EventCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FranchiseSection extends BaseSection implements FeedStickyHeaderView$OnTopicStateChangedListener {
	private Briefing briefing;
	private List<ItemGroup> groups;
	private String topicId;
	/**
	 * One options map shared by every bound holder; show_middot is fixed off and show_topic is
	 * rewritten before each bind.
	 */
	private ArrayMap<String, Boolean> displayOptions = new ArrayMap<>();
	/**
	 * Row index of this section, read by item specs as their row index.
	 */
	int index;

	private final ItemViewFactory viewFactory = new ItemViewFactory();

	public FranchiseSection(Context context) {
		super(context);
		displayOptions.put("show_middot", false);
	}

	protected ItemViewFactory getViewFactory() {
		return viewFactory;
	}

	public void setBriefing(Briefing briefing, int index) {
		this.briefing = briefing;
		this.topicId = briefing.topic.id;
		this.index = index;

		// Verify video items
		groups = new ArrayList<>(briefing.items.size());
		for (Item item : briefing.items) {
			// Video items with a YouTube id fall back to articles when YouTube is unavailable;
			// other videos fall back when their type is not known. The item is changed in place.
			if ("video".equals(item.type) && item.video != null) {
				if (item.youTubeId != null) {
					if (!YouTubeUtil.isYouTubeAvailable()) {
						item.type = "article";
					}
				} else if (!item.video.isKnownType()) {
					item.type = "article";
				}
			}

			// each group has one item
			groups.add(new ItemGroup(item));
		}

		// Clear post facto measured layouts
		viewFactory.clearCache();
		// While grouping runs, groups still holds the one-item-per-group list built above, which
		// getGroupAt and so previous-spec lookups read.
		groupItems();
		// Cleared again so nothing cached while trial specs were evaluated remains for the real
		// rows.
		viewFactory.clearCache();
	}

	private void groupItems() {
		List<ItemGroup> groups = new ArrayList<>();
		ItemGroup group;
		// The step is the size of the group just added, so each item lands in exactly one group.
		for (int i = 0; i < this.briefing.items.size(); i += group.items.size()) {
			ItemGroup singleGroup = new ItemGroup(this.briefing.items.get(i));
			int index = groups.size();
			// itemSpan counts items from i to the end and is passed as the trial spec's column
			// count.
			int itemSpan = this.briefing.items.size() - i;

			// see what layout an item in a group by itself will take up
			int viewType = this.viewFactory.getViewType(createOffsetItemSpec(singleGroup, index, itemSpan));

			// a span above one that fits into the remaining items becomes a group of that many items
			if (viewType > 1 && viewType < itemSpan + 1) {
				// Example: with 5 items left and a single-item view type of 3 (3 > 1 and 3 < 6),
				// items i to i+2 form one group and the next pass starts at i+3; with 2 left, a
				// type of 3 fails the check and the item stays alone.
				group = new ItemGroup();
				for (int j = i; j < (i + viewType); j++) {
					group.items.add(this.briefing.items.get(j));
				}

				// fall back to the single item if the grouped spec spans differently
				int size = this.viewFactory.getViewType(createItemSpec(group, index));
				// The grouped spec is evaluated with column count 0, as regular rows are; if its
				// type differs from the trial result, the single item is used instead.
				if (size != viewType) {
					group = singleGroup;
				}
			} else { // This is a normal item spec directly from the list
				group = singleGroup;
			}

			groups.add(group);
		}
		this.groups = groups;
	}

	@Override
	public int getCount() {
		return groups != null ? groups.size() : 0;
	}

	@Override
	public String getSectionId() {
		return briefing.topic.id;
	}

	@Override
	public int getItemViewType(int position) {
		ItemGroup group = getGroupAt(position);
		// Out-of-range positions fall back to the base type -1.
		return group != null ? viewFactory.getLayoutIndex(createItemSpec(group, position)) : super.getItemViewType(position);
	}

	@Override
	public ItemGroup getItemGroup(int position) {
		return getGroupAt(position);
	}

	@Override
	public View getHeaderView(RecycleBin<Class> recycleBin, ViewGroup parent) {
		// Reuses a recycled header when one is in the bin, otherwise creates one, then resets its
		// offset and registers this section for fold and subtopic events.
		FeedStickyHeaderView header = recycleBin.removeFromBin(FeedStickyHeaderView.class, FeedStickyHeaderView.class);
		if (header == null) {
			header = viewFactory.createTopicHeaderView(getContext(), parent);
		}
		header.setBriefing(briefing);
		header.setOffsetY(0);
		header.setOnStateChangeListener(this);
		return header;
	}

	@Override
	public long getStableId() {
		return getSectionId().hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent, FeedFragment.OnFeedItemClickListener listener) {
		View view;

		// Hijack creation of view for the topic view
		final ItemGroup group = getGroupAt(position);
		if (group != null && group.items.size() > 0) {
			ItemViewFactory$ItemSpec spec = createItemSpec(group, position);
			// A recycled view is rebound as is, relying on the list to hand back only views of
			// this row's type.
			if (convertView != null) {
				view = convertView;
			} else {
				view = viewFactory.createView(getContext(), spec, parent);
			}

			if (view != null) {
				BaseItemViewHolder holder = BaseItemViewHolder.getViewHolder(view);
				if (holder != null) {
					// show_topic is refreshed in the shared map before each bind.
					displayOptions.put("show_topic", shouldShowTopic());
					holder.bindItem(group, displayOptions);

					holder.setOnItemViewClickListener(new FranchiseSection$GroupClickListener(this, listener, group, position));

					if (holder.divider != null) {
						// The divider shows only for groups the factory marks unsupported.
						holder.divider.setVisibility(ItemViewFactory.isUnsupportedGroup(spec) ? View.VISIBLE : View.GONE);
					}
				}
				return view;
			}
		}

		Log.e("briefing", "No valid BaseItemView for item at position: " + position);
		// A missing or empty group, or a null created view, ends in the base placeholder.
		return super.getView(position, convertView, parent, listener);
	}

	public boolean isFullWidthItem(int position) {
		ItemGroup group = getItemGroup(position);
		return group != null && ItemViewFactory.isUnsupportedGroup(createItemSpec(group, position));
	}

	ItemGroup getGroupAt(int position) {
		// Returns null for negative or too-large positions and before any briefing is set.
		return groups != null && position >= 0 && position < groups.size() ? groups.get(position) : null;
	}

	ItemViewFactory$ItemSpec createItemSpec(ItemGroup group, int position) {
		return createOffsetItemSpec(group, position, 0);
	}

	private ItemViewFactory$ItemSpec createOffsetItemSpec(final ItemGroup group, final int index, final int groupSize) {
		return new FranchiseSection$GroupItemSpec(this, Objects.requireNonNull(viewFactory), groupSize, group, index);
	}

	protected boolean shouldShowTopic() {
		return false;
	}

	@Override
	public void onFoldStateChanged(String sectionId, boolean shouldOpenFold) {
		UsageEvent usageEvent;
		if (shouldOpenFold) {
			usageEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch);
		} else {
			usageEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch);
			// Closing the fold also records how many subtopics exist and how many are selected.
			usageEvent.set(UsageEvent.CommonEventData.num_items, TopicManager.getInstance().getSubtopicCount(sectionId));
			usageEvent.set(UsageEvent.CommonEventData.tap_count, TopicManager.getInstance().getSelectedSubtopicCount(sectionId));
		}
		usageEvent.set(UsageEvent.CommonEventData.type, "category_selector");
		usageEvent.submit();
	}

	@Override
	public void onSubtopicStateChanged(String sectionId, String subSectionId, boolean isSelected) {
		UsageEvent usageEvent;
		if (isSelected) {
			usageEvent = UsageEvent.create(UsageEvent.EventAction.subscribe, UsageEvent.EventCategory.section);
		} else {
			usageEvent = UsageEvent.create(UsageEvent.EventAction.unsubscribe, UsageEvent.EventCategory.section);
		}
		// The event's section id is the path built from the topic and subtopic ids.
		String briefingPath = TopicManager.getInstance().buildBriefingPath(sectionId, subSectionId);
		usageEvent.set(UsageEvent.CommonEventData.section_id, briefingPath);
		usageEvent.set(UsageEvent.CommonEventData.type, "topic");
		usageEvent.set(UsageEvent.CommonEventData.nav_from, "subtopic_picker");
		usageEvent.submit();
	}
}
