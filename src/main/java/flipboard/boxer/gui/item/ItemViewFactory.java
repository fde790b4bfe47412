package flipboard.boxer.gui.item;

import android.content.Context;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import flipboard.boxer.app.R;
import flipboard.boxer.gui.section.FeedStickyHeaderView;
import flipboard.boxer.model.Item;

import java.util.Map;
import java.util.Random;

/**
 * The ItemViewFactory picks the layout for an item spec and creates the appropriate ViewHolder for the layout
 */
public class ItemViewFactory {
    /**
     * fallbackType is one past layoutCount, so it differs from every list index and from the
     * YouTube index returned by getLayoutIndex.
     */
    public static final int fallbackType = ItemViewLayouts.layoutIds.size() + 1;
    public static final int layoutCount = ItemViewLayouts.layoutIds.size();
    /**
     * Position-keyed cache that ItemSpec.getCurrentLayout reads to find the layout of the previous
     * position.
     */
    Map<Integer, Integer> layoutCache = new ArrayMap<>();
    /**
     * Content-keyed cache: the same links in the same order reuse the layout picked before.
     */
    private Map<String, Integer> layoutByLinks = new ArrayMap<>();
    private Random random = new Random();

    /**
     * Returns null when no layout is picked (resource id 0). The holder goes in the view's tag:
     * group layouts get a group holder, video items split on whether they have a YouTube id, and
     * the rest get a single-item holder.
     */
    public View createView(Context context, ItemViewFactory$ItemSpec spec, final ViewGroup parent) {
        View itemView = null;
        int layoutId = getLayoutResId(spec);
        if (layoutId > 0) {
            itemView = LayoutInflater.from(context).inflate(layoutId, parent, false);
            Item item = spec.getItem();
            if (getGroupSize(layoutId) > 1) {
                itemView.setTag(new ItemViewGroupHolder(itemView));
            } else if (layoutId == R.layout.feed_item_video && item != null && item.video != null) {
                if (item.youTubeId != null) {
                    itemView.setTag(new YouTubeItemViewHolder(itemView));
                } else {
                    itemView.setTag(new ExoItemViewHolder(itemView));
                }
            } else {
                itemView.setTag(new ItemViewHolder(itemView));
            }
        }

        return itemView;
    }

    public CoverView createCoverView(Context context, ViewGroup parent) {
        return (CoverView) LayoutInflater.from(context).inflate(R.layout.cover, parent, false);
    }

    public FeedStickyHeaderView createTopicHeaderView(Context context, ViewGroup parent) {
        return (FeedStickyHeaderView) LayoutInflater.from(context).inflate(R.layout.feed_topic_header, parent, false);
    }


    /**
     * Both caches are cleared together so the position cache never keeps layouts the content cache
     * has dropped.
     */
    public void clearCache() {
        layoutCache.clear();
        layoutByLinks.clear();
    }

    /**
     * Get the index for the layout on the list, but will treat the youtube layout as separate even though it has the same id
     *
     * @param spec the ItemSpec
     * @return the layout position, or -1 if not supported
     */
    public int getLayoutIndex(ItemViewFactory$ItemSpec spec) {
        int layoutId = getLayoutResId(spec);
        Item item = spec.getItem();

        // Index layoutCount is one past the last list position, so it never clashes with a real
        // index.
        if (layoutId == R.layout.feed_item_video && item != null && item.video != null && item.youTubeId != null) {
            return layoutCount;
        } else {
            int index = ItemViewLayouts.layoutIds.indexOf(layoutId);
            return index < 0 ? -1 : index;
        }
    }

    /**
     * The view type is the group size, so all layouts with the same item count share one type;
     * single-item layouts are type 1.
     */
    public int getViewType(ItemViewFactory$ItemSpec spec) {
        return getGroupSize(getLayoutResId(spec));
    }

    /**
     * Return the number of items for the layout
     *
     * @param layoutId the layout resource id
     * @return the group size of the layout
     */
    public static int getGroupSize(int layoutId) {
        switch (layoutId) {
            case R.layout.feed_item_group_2_1:
            case R.layout.feed_item_group_1_2:
            case R.layout.feed_item_group_1_1:
            case R.layout.feed_item_group_1_1_without_image:
            case R.layout.feed_item_group_4_3_without_image:
            case R.layout.feed_item_group_4_3:
                return 2;

            case R.layout.feed_item_group_5_3_headlines_3:
            case R.layout.feed_item_group_2_1_headlines_3:
            case R.layout.feed_item_group_1_1_1:
            case R.layout.feed_item_group_1_2_1:
            case R.layout.feed_item_group_1_x_1_1_inside_bleed:
                return 3;

            case R.layout.feed_item_group_1_x_1_1_1_inside_bleed:
            case R.layout.feed_item_group_1_1_1_1:
            case R.layout.feed_item_group_5_3_headlines_4:
            case R.layout.feed_item_group_2_1_headlines_4:
                return 4;

            case R.layout.feed_item_group_5_3_headlines_5:
            case R.layout.feed_item_group_2_1_headlines_5:
                return 5;
        }
        // Any layout not listed, including 0, counts as a single item.
        return 1;
    }

    public int getLayoutResId(ItemViewFactory$ItemSpec spec) {
        int position = spec.getPosition();
        String linksKey = spec.getLinksKey();
        // A content cache hit skips picking entirely and leaves layoutCache untouched.
        Integer resId = layoutByLinks.get(linksKey);

        if (resId == null) {
            long specFlags = ItemViewLayoutPicker.specFlags(spec);
            // Pickers are tried in list order. The first one that matches and returns a positive
            // id wins, as does one that returns 0 with its fallback flag set. Otherwise the next
            // picker is tried.
            for (ItemViewLayoutPicker picker : ItemViewLayouts.pickers) {
                if (picker.matches(spec, specFlags)) {
                    // Seeding from the links key makes the choice repeatable: the same links
                    // always give each picker the same random sequence.
                    random.setSeed(linksKey.hashCode());
                    resId = picker.pickLayout(spec, random);
                    if (resId > 0 || (resId == 0 && picker.getFallback())) {
                        break;
                    }
                }
            }

            // Only positive ids are cached, so a 0 result is recomputed on every call.
            if (resId != null && resId > 0) {
                //Save to both position based and content based cache
                layoutCache.put(position, resId);
                layoutByLinks.put(linksKey, resId);
            }
        }

        // 0 when no picker matched or the last result was 0.
        return resId == null ? 0 : resId;
    }

    /**
     * Return true for a spec after the first one whose preceding layout is missing or is not a bleed layout
     *
     * @param spec the ItemSpec to check
     * @return true if the items group is not supported
     */
    public static boolean isUnsupportedGroup(ItemViewFactory$ItemSpec spec) {
        int currentLayout = spec.getCurrentLayout();

        return spec.getIndex() > 0 && (currentLayout <= 0 || !ItemViewLayouts.isBleedLayout(currentLayout));
    }


}
