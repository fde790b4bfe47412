/*
 * Builds, once during class initialization, the shared list of layout pickers and the distinct
 * layout ids they use. The static block appends pickers in the order written: 4-column rules, then
 * tablet 3-column or phone-landscape rules chosen by isTablet at that moment, then 3-column rules,
 * then rules with no screen criterion ending in a catch-all blank. The bleed helpers serve the
 * bleed filter and ItemViewLayoutPicker.specFlags.
 */
package flipboard.boxer.gui.item;

import android.util.Pair;

import flipboard.boxer.BoxerApplication;
import flipboard.boxer.app.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ItemViewLayouts {

    /**
     * Static initializers run in textual order, so this must stay above the static block or addTo
     * would receive null.
     */
    public static final List<ItemViewLayoutPicker> pickers = new ArrayList<>();

    /**
     * Assigned last in the static block from every picker's layouts, including 0 from the blank
     * pickers.
     */
    public static final List<Integer> layoutIds;

    private static List<Integer> collectLayoutIds() {
        // The set drops repeats such as feed_item_group_1_1, which several pickers share, and the
        // list follows hash iteration order, not picker order.
        HashSet<Integer> layoutIds = new HashSet<>();

        for (ItemViewLayoutPicker picker : pickers) {
            for (Pair<Integer, Double> layout : picker.getWeightedLayouts()) {
                layoutIds.add(layout.first);
            }
        }

        return new ArrayList<>(layoutIds);
    }

    public static boolean isTopStoryBleed(int layoutId) {
        return layoutId == R.layout.feed_item_top_story_inside_bleed;
    }

    public static boolean isBleedLayout(int layoutId) {
        // Includes the top-story bleed id, so any id isTopStoryBleed accepts passes here too.
        switch (layoutId) {
            case R.layout.feed_item_top_story_inside_bleed:
            case R.layout.feed_item_group_1_x_1_1_inside_bleed:
            case R.layout.feed_item_group_1_x_1_1_1_inside_bleed:
                return true;
        }
        return false;
    }

    static {
        // With a positive column count a layout must fill the row or leave at least two columns
        // empty: on 4 columns, group sizes 4, 2 and 1 pass and 3 fails.
        final ItemViewLayoutPicker$LayoutFilter delegateFilter = new ItemViewLayoutPicker$MultiColumnLayoutFilter(2);

        // Runs delegateFilter first, then the row rules for bleed layouts.
        ItemViewLayoutPicker$LayoutFilter bleedFilter = new ItemViewLayouts$BleedLayoutFilter(delegateFilter);

        // The three headline pickers differ only in their single layout, so pickLayout returns it
        // when delegateFilter accepts it and 0 otherwise. Each needs 4 or more columns plus the
        // topStory and firstInSection bits.
        ItemViewLayoutPicker.create("4 columns - First top story headlines (5 items)")
                .addCriterion(new ItemViewLayoutPicker$ScreenColumnCriterion(4))
                .requireCriteria(ItemViewLayoutPicker$Criterion.topStory)
                .requireCriteria(ItemViewLayoutPicker$Criterion.firstInSection)
                .addLayout(R.layout.feed_item_group_5_3_headlines_5)
                .setLayoutFilter(delegateFilter)
                .addTo(pickers);

        ItemViewLayoutPicker.create("4 columns - First top story headlines (4 items)")
                .addCriterion(new ItemViewLayoutPicker$ScreenColumnCriterion(4))
                .requireCriteria(ItemViewLayoutPicker$Criterion.topStory)
                .requireCriteria(ItemViewLayoutPicker$Criterion.firstInSection)
                .addLayout(R.layout.feed_item_group_5_3_headlines_4)
                .setLayoutFilter(delegateFilter)
                .addTo(pickers);

        ItemViewLayoutPicker.create("4 columns - First top story headlines (3 items)")
                .addCriterion(new ItemViewLayoutPicker$ScreenColumnCriterion(4))
                .requireCriteria(ItemViewLayoutPicker$Criterion.topStory)
                .requireCriteria(ItemViewLayoutPicker$Criterion.firstInSection)
                .addLayout(R.layout.feed_item_group_5_3_headlines_3)
                .setLayoutFilter(delegateFilter)
                .addTo(pickers);

        // A Float.MIN_VALUE weight added to 1.0 leaves the double total at 1.0, so r stays below 1
        // and group_1_2_1 wins whenever it is accepted; group_1_1 is drawn only when group_1_2_1
        // is filtered out.
        ItemViewLayoutPicker.create("4 columns - First top story (not enough items for headlines)")
                .addCriterion(new ItemViewLayoutPicker$ScreenColumnCriterion(4))
                .requireCriteria(ItemViewLayoutPicker$Criterion.topStory)
                .requireCriteria(ItemViewLayoutPicker$Criterion.firstInSection)
                .addLayout(R.layout.feed_item_group_1_2_1)
                .addWeightedLayout(R.layout.feed_item_group_1_1, Float.MIN_VALUE)
                .setLayoutFilter(delegateFilter)
                .addTo(pickers);

        // Every item must be a titled article with an image and text over 800 characters. With
        // equal weights and delegateFilter accepting all three, row 0 drops the top-story bleed
        // and odd rows drop the group bleed, leaving two layouts at one half each.
        ItemViewLayoutPicker.create("4 columns - Start each topic with full bleed (with long excerpt)")
                .addCriterion(new ItemViewLayoutPicker$ScreenColumnCriterion(4))
                .requireCriteria(ItemViewLayoutPicker$Criterion.firstInSection)
                .requireCriteria(ItemViewLayoutPicker$Criterion.article)
                .requireCriteria(ItemViewLayoutPicker$Criterion.hasImage)
                .requireCriteria(ItemViewLayoutPicker$Criterion.hasTitle)
                .requireCriteria(ItemViewLayoutPicker$Criterion.longText)
                .addLayout(R.layout.feed_item_inside_bleed_excerpt_columns)
                .addLayout(R.layout.feed_item_top_story_inside_bleed)
                .addLayout(R.layout.feed_item_group_1_x_1_1_1_inside_bleed)
                .setLayoutFilter(bleedFilter)
                .addTo(pickers);

        // Without longText this rule also matches long-text specs. Weights 2 and 1 favour the
        // top-story bleed two to one, but row 0 leaves only the group bleed and odd rows only the
        // top-story bleed.
        ItemViewLayoutPicker.create("4 columns - Start each topic with full bleed (no long excerpt)")
                .addCriterion(new ItemViewLayoutPicker$ScreenColumnCriterion(4))
                .requireCriteria(ItemViewLayoutPicker$Criterion.firstInSection)
                .requireCriteria(ItemViewLayoutPicker$Criterion.article)
                .requireCriteria(ItemViewLayoutPicker$Criterion.hasImage)
                .requireCriteria(ItemViewLayoutPicker$Criterion.hasTitle)
                .addWeightedLayout(R.layout.feed_item_top_story_inside_bleed, 2.0)
                .addWeightedLayout(R.layout.feed_item_group_1_x_1_1_1_inside_bleed, 1.0)
                .setLayoutFilter(bleedFilter)
                .addTo(pickers);

        // excludeLast example: with group_1_2_1 current and both main layouts accepted,
        // group_1_2_1 is removed and group_1_1_1_1 beats the near-zero group_1_1.
        ItemViewLayoutPicker.create("4 columns - Other grid layouts")
                .addCriterion(new ItemViewLayoutPicker$ScreenColumnCriterion(4))
                .addLayout(R.layout.feed_item_group_1_1_1_1)
                .addLayout(R.layout.feed_item_group_1_2_1)
                .addWeightedLayout(R.layout.feed_item_group_1_1, Float.MIN_VALUE)
                .excludeLast()
                .setLayoutFilter(delegateFilter)
                .addTo(pickers);

        // One layout with id 0 and no filter, so pickLayout returns 0 here; fallback() sets the
        // picker's fallback flag.
        ItemViewLayoutPicker.create("4 columns - Blank")
                .addCriterion(new ItemViewLayoutPicker$ScreenColumnCriterion(4))
                .addLayout(0)
                .fallback()
                .addTo(pickers);

        // isTablet is read once, during class initialization, so the list keeps whichever branch
        // ran then.
        if (BoxerApplication.instance.isTablet()) {
            // ScreenColumnCriterion(3) also passes on 4-column screens; these rules mirror the
            // 4-column headline rules with other layouts.
            ItemViewLayoutPicker.create("3 columns - First top story headlines (5 items)")
                    .addCriterion(new ItemViewLayoutPicker$ScreenColumnCriterion(3))
                    .requireCriteria(ItemViewLayoutPicker$Criterion.topStory)
                    .requireCriteria(ItemViewLayoutPicker$Criterion.firstInSection)
                    .addLayout(R.layout.feed_item_group_2_1_headlines_5)
                    .setLayoutFilter(delegateFilter)
                    .addTo(pickers);

            ItemViewLayoutPicker.create("3 columns - First top story headlines (4 items)")
                    .addCriterion(new ItemViewLayoutPicker$ScreenColumnCriterion(3))
                    .requireCriteria(ItemViewLayoutPicker$Criterion.topStory)
                    .requireCriteria(ItemViewLayoutPicker$Criterion.firstInSection)
                    .addLayout(R.layout.feed_item_group_2_1_headlines_4)
                    .setLayoutFilter(delegateFilter)
                    .addTo(pickers);

            ItemViewLayoutPicker.create("3 columns - First top story headlines (3 items)")
                    .addCriterion(new ItemViewLayoutPicker$ScreenColumnCriterion(3))
                    .requireCriteria(ItemViewLayoutPicker$Criterion.topStory)
                    .requireCriteria(ItemViewLayoutPicker$Criterion.firstInSection)
                    .addLayout(R.layout.feed_item_group_2_1_headlines_3)
                    .setLayoutFilter(delegateFilter)
                    .addTo(pickers);

            // Same weighting as the 4-column fallback: group_1_1_1 is drawn only when group_2_1 is
            // filtered out.
            ItemViewLayoutPicker.create("3 columns - First top story headlines (not enough items for headlines)")
                    .addCriterion(new ItemViewLayoutPicker$ScreenColumnCriterion(3))
                    .requireCriteria(ItemViewLayoutPicker$Criterion.topStory)
                    .requireCriteria(ItemViewLayoutPicker$Criterion.firstInSection)
                    .addLayout(R.layout.feed_item_group_2_1)
                    .addWeightedLayout(R.layout.feed_item_group_1_1_1, Float.MIN_VALUE)
                    .setLayoutFilter(delegateFilter)
                    .addTo(pickers);

            // Weights 2:1 between the top-story bleed and the 1_x_1_1 group bleed, under the same
            // row rules.
            ItemViewLayoutPicker.create("3 columns - Start each topic with full bleed")
                    .addCriterion(new ItemViewLayoutPicker$ScreenColumnCriterion(3))
                    .requireCriteria(ItemViewLayoutPicker$Criterion.firstInSection)
                    .requireCriteria(ItemViewLayoutPicker$Criterion.article)
                    .requireCriteria(ItemViewLayoutPicker$Criterion.hasImage)
                    .requireCriteria(ItemViewLayoutPicker$Criterion.hasTitle)
                    .addWeightedLayout(R.layout.feed_item_top_story_inside_bleed, 2.0)
                    .addWeightedLayout(R.layout.feed_item_group_1_x_1_1_inside_bleed, 1.0)
                    .setLayoutFilter(bleedFilter)
                    .addTo(pickers);
        } else {
            // Layouts for phone.
            final ItemViewLayoutPicker$LayoutFilter multiNonWideFilter = new ItemViewLayoutPicker$MultiColumnLayoutFilter(0);
            // multiNonWideFilter allows no minimum gap, so any group size up to the column count
            // passes; without a positive column count the group size must equal the item count.
            ItemViewLayoutPicker.create("Phone landscape - top stories")
                    .addCriterion(new ItemViewLayoutPicker$ScreenColumnCriterion(3))
                    .requireCriteria(ItemViewLayoutPicker$Criterion.topStory)
                    .addLayout(R.layout.feed_item_group_1_1)
                    .setLayoutFilter(multiNonWideFilter)
                    .addTo(pickers);

            // Same name and requirements as the previous picker but no filter, so its one layout
            // is always returned; toString tells the two apart only by the Object.toString part.
            ItemViewLayoutPicker.create("Phone landscape - top stories")
                    .addCriterion(new ItemViewLayoutPicker$ScreenColumnCriterion(3))
                    .requireCriteria(ItemViewLayoutPicker$Criterion.topStory)
                    .addLayout(R.layout.feed_item_top_story_land_last)
                    .addTo(pickers);
        }

        // Weights 2, 1, 1 give group_1_1_1 half the draws. When it is current and another layout
        // passes, excludeLast removes it and group_2_1 and group_1_2 split evenly.
        ItemViewLayoutPicker.create("3 columns - Other grid layouts")
                .addCriterion(new ItemViewLayoutPicker$ScreenColumnCriterion(3))
                .addWeightedLayout(R.layout.feed_item_group_1_1_1, 2.0)
                .addWeightedLayout(R.layout.feed_item_group_2_1, 1.0)
                .addWeightedLayout(R.layout.feed_item_group_1_2, 1.0)
                .excludeLast()
                .setLayoutFilter(delegateFilter)
                .addTo(pickers);

        // Like the 4-column blank, this always returns id 0.
        ItemViewLayoutPicker.create("3 columns - Blank")
                .addCriterion(new ItemViewLayoutPicker$ScreenColumnCriterion(3))
                .addLayout(0)
                .fallback()
                .addTo(pickers);

        // General layouts

        ItemViewLayoutPicker$Criterion isAfterSingleColumn = new ItemViewLayouts$AfterSingleColumnCriterion();

        // Neither criterion holds state, so each instance is shared by several pickers below.
        ItemViewLayoutPicker$Criterion isNotAfterSingleColumn = new ItemViewLayouts$NotAfterSingleColumnCriterion();

        // From here on no rule has a screen criterion. This one needs titled articles with images,
        // no firstInSection, and a current layout that groups one item; excludeLast switches to
        // the other layout when both pass and one is current.
        ItemViewLayoutPicker.create("Phone - After single column, allow 2-Up with image")
                .requireCriteria(ItemViewLayoutPicker$Criterion.article)
                .excludeCriteria(ItemViewLayoutPicker$Criterion.firstInSection)
                .requireCriteria(ItemViewLayoutPicker$Criterion.hasTitle)
                .requireCriteria(ItemViewLayoutPicker$Criterion.hasImage)
                .addCriterion(isAfterSingleColumn)
                .setLayoutFilter(new ItemViewLayoutPicker$MultiColumnLayoutFilter())
                .addLayout(R.layout.feed_item_group_4_3)
                .addLayout(R.layout.feed_item_group_1_1)
                .excludeLast()
                .addTo(pickers);

        // Same rule without hasImage, using the without-image layouts.
        ItemViewLayoutPicker.create("Phone - After single column, allow 2-Up without image")
                .requireCriteria(ItemViewLayoutPicker$Criterion.article)
                .excludeCriteria(ItemViewLayoutPicker$Criterion.firstInSection)
                .requireCriteria(ItemViewLayoutPicker$Criterion.hasTitle)
                .addCriterion(isAfterSingleColumn)
                .setLayoutFilter(new ItemViewLayoutPicker$MultiColumnLayoutFilter())
                .addLayout(R.layout.feed_item_group_4_3_without_image)
                .addLayout(R.layout.feed_item_group_1_1_without_image)
                .excludeLast()
                .addTo(pickers);

        // Flags are ANDed over items, so every item needs a width/height ratio below 0.8;
        // isNotAfterSingleColumn also passes when the current layout is 0.
        ItemViewLayoutPicker.create("Phone - Not after single column, allow single item with tall image")
                .requireCriteria(ItemViewLayoutPicker$Criterion.article)
                .requireCriteria(ItemViewLayoutPicker$Criterion.tallImage)
                .requireCriteria(ItemViewLayoutPicker$Criterion.hasTitle)
                .addCriterion(isNotAfterSingleColumn)
                .addLayout(R.layout.feed_item_tall_image)
                .addTo(pickers);

        // Unlike the tall-image rule, no title is required; every ratio must be from 0.8 up to but
        // excluding 1.2.
        ItemViewLayoutPicker.create("Phone - Not after single column, allow single item with square image")
                .requireCriteria(ItemViewLayoutPicker$Criterion.article)
                .requireCriteria(ItemViewLayoutPicker$Criterion.squareImage)
                .addCriterion(isNotAfterSingleColumn)
                .addLayout(R.layout.feed_item_medium_image)
                .addTo(pickers);

        // Requires topStory while the franchise rule below excludes it, so no flag set matches
        // both.
        ItemViewLayoutPicker.create("Phone - Top story: Not after single column, allow single item with wide image")
                .requireCriteria(ItemViewLayoutPicker$Criterion.article)
                .requireCriteria(ItemViewLayoutPicker$Criterion.topStory)
                .requireCriteria(ItemViewLayoutPicker$Criterion.hasImage)
                .addCriterion(isNotAfterSingleColumn)
                .addLayout(R.layout.feed_item_top_story_regular)
                .addTo(pickers);

        ItemViewLayoutPicker.create("Phone - Franchise: Not after single column, allow single item with wide image")
                .excludeCriteria(ItemViewLayoutPicker$Criterion.topStory)
                .requireCriteria(ItemViewLayoutPicker$Criterion.article)
                .requireCriteria(ItemViewLayoutPicker$Criterion.hasImage)
                .addCriterion(isNotAfterSingleColumn)
                .addLayout(R.layout.feed_item_short_image)
                .addTo(pickers);

        // hasExcerpt means every item's text has at least 25 characters.
        ItemViewLayoutPicker.create("Phone - Meets all criteria, thumbnail")
                .requireCriteria(ItemViewLayoutPicker$Criterion.article)
                .requireCriteria(ItemViewLayoutPicker$Criterion.hasImage)
                .requireCriteria(ItemViewLayoutPicker$Criterion.hasTitle)
                .requireCriteria(ItemViewLayoutPicker$Criterion.hasExcerpt)
                .addLayout(R.layout.feed_item_regular_thumbnail)
                .addTo(pickers);

        // noImage is not required, so items with images can match too.
        ItemViewLayoutPicker.create("Phone - Without image")
                .requireCriteria(ItemViewLayoutPicker$Criterion.article)
                .requireCriteria(ItemViewLayoutPicker$Criterion.hasTitle)
                .requireCriteria(ItemViewLayoutPicker$Criterion.hasExcerpt)
                .addLayout(R.layout.feed_item_without_image)
                .addTo(pickers);

        // Only article and hasTitle are required; long titles and missing text do not block it.
        ItemViewLayoutPicker.create("Phone - Only headline")
                .requireCriteria(ItemViewLayoutPicker$Criterion.article)
                .requireCriteria(ItemViewLayoutPicker$Criterion.hasTitle)
                .addLayout(R.layout.feed_item_regular_headline)
                .addTo(pickers);

        // TypeCriterion looks only at spec.getItem(), and no flags are required.
        ItemViewLayoutPicker.create("Phone - Video items")
                .addCriterion(new ItemViewLayoutPicker$TypeCriterion("video"))
                .addLayout(R.layout.feed_item_video)
                .addTo(pickers);

        // With no bits and no criteria, matches is true for any spec, and pickLayout returns 0.
        ItemViewLayoutPicker.create("Blank")
                .addLayout(0)
                .fallback()
                .addTo(pickers);

        // Must follow every addTo above; pickers added after this line would be missing from
        // layoutIds.
        layoutIds = collectLayoutIds();
    }

}
