/*
 * Tests a spec against one layout rule and, when it fits, draws one of the rule's layouts at
 * random by weight. specFlags builds a bitmask of Criterion flags, ANDing itemFlags over every
 * item so that an item flag means all items share it. matches compares that mask with the required
 * and excluded bits, then runs each extra Criterion. pickLayout filters the weighted layouts, may
 * drop the current one, and draws.
 */
package flipboard.boxer.gui.item;

import android.util.Pair;

import flipboard.boxer.model.Item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

/**
 * Picks a layout from weighted layouts when the spec meets the required criteria.
 */
public class ItemViewLayoutPicker {

    /**
     * Each Criterion constant takes the next bit as it initializes, in declaration order: topStory
     * 1, article 2, hasImage 4. The shift is done in int, so the counter must stay below 31 for
     * each flag to be one positive bit.
     */
    static int nextBit = 0;

    String name;
    private long requiredCriteria;
    private long excludedCriteria;
    private ItemViewLayoutPicker$LayoutFilter layoutFilter;
    private boolean excludeLast;
    private Collection<Pair<Integer, Double>> weightedLayouts = new ArrayList<>();
    private Collection<ItemViewLayoutPicker$Criterion> criteria = new ArrayList<>();
    private double totalWeight;
    private boolean fallback;

    @Override
    public String toString() {
        return name != null ? super.toString() + "(" + name + ")" : super.toString();
    }

    public void requireCriteria(long criteria) {
        requiredCriteria |= criteria;
    }

    public void excludeCriteria(long criteria) {
        excludedCriteria |= criteria;
    }

    public void addCriterion(ItemViewLayoutPicker$Criterion criterion) {
        this.criteria.add(criterion);
    }

    public void setLayoutFilter(ItemViewLayoutPicker$LayoutFilter layoutFilter) {
        this.layoutFilter = layoutFilter;
    }

    public void setExcludeLast(boolean excludeLast) {
        this.excludeLast = excludeLast;
    }

    public boolean getFallback() {
        return fallback;
    }

    public void setFallback(boolean fallback) {
        this.fallback = fallback;
    }

    public Collection<Pair<Integer, Double>> getWeightedLayouts() {
        return weightedLayouts;
    }

    public void addWeightedLayout(int layoutId, double weight) {
        weightedLayouts.add(new Pair<>(layoutId, weight));
        totalWeight += weight;
    }

    /**
     * The mask test runs first, then each added Criterion in insertion order, stopping at the
     * first failure. With no added criteria the mask alone decides.
     */
    public boolean matches(ItemViewLayoutPicker$ItemSpec item, long flags) {
        if (!matchesFlags(flags)) {
            return false;
        }

        for (ItemViewLayoutPicker$Criterion criterion : criteria) {
            if (!criterion.matches(item)) {
                return false;
            }
        }

        return true;
    }

    // All required flags must be present and no excluded flag may be set.
    private boolean matchesFlags(long flags) {
        // Example: required article|hasTitle is 2|32 = 34; flags 2 give ~2 & 34 = 32, so there is
        // no match.
        return ((flags ^ -1L) & requiredCriteria | excludedCriteria & flags) == 0L;
    }

    public int pickLayout(ItemViewLayoutPicker$ItemSpec spec, Random random) {
        ArrayList<Pair<Integer, Double>> layouts = new ArrayList<>();
        double totalWeight = 0.0;
        Pair<Integer, Double> excludedLayout = null;
        int currentLayout = spec.getCurrentLayout();
        // The layout whose id equals the current one is remembered even when the filter rejected
        // it.
        for (Pair<Integer, Double> layout : weightedLayouts) {
            if (layoutFilter == null || layoutFilter.accepts(spec, layout.first)) {
                totalWeight += layout.second;
                layouts.add(layout);
            }
            if (layout.first == currentLayout) {
                excludedLayout = layout;
            }
        }

        // Requiring more than one accepted layout means a lone candidate is still returned even if
        // it repeats the current layout.
        if (excludeLast && layouts.size() > 1 && layouts.contains(excludedLayout)) {
            layouts.remove(excludedLayout);
            totalWeight -= excludedLayout.second;
        }

        // Weights 2, 1, 1 total 4; nextDouble 0.6 makes r 2.4, which becomes 0.4 after the first
        // layout and -0.6 after the second, so the second is returned.
        double r = random.nextDouble() * totalWeight;
        for (Pair<Integer, Double> layout : layouts) {
            r -= layout.second;
            if (r <= 0) {
                return layout.first;
            }
        }
        // Reached with an empty list, so the caller gets 0.
        return 0;
    }

    //region Static builder methods

    public static ItemViewLayoutPicker$Builder create(String name) {
        return new ItemViewLayoutPicker$Builder().setName(name);
    }

    //endregion

    public static long specFlags(ItemViewLayoutPicker$ItemSpec spec) {
        long result = 0;

        if (spec.isTopStory()) {
            result |= ItemViewLayoutPicker$Criterion.topStory;
        }

        // In this branch firstInSection goes to non-top-story specs at index 0, which skip the
        // bleed checks; the three ids in isBleedLayout set both insideBleed and bleedGroup.
        if (!spec.isTopStory() && spec.getIndex() == 0) {
            result |= ItemViewLayoutPicker$Criterion.firstInSection;
        } else {
            int currentLayout = spec.getCurrentLayout();
            if (currentLayout > 0) {
                if (ItemViewLayouts.isBleedLayout(currentLayout) ||
                        ItemViewLayouts.isTopStoryBleed(currentLayout)) {
                    result |= ItemViewLayoutPicker$Criterion.insideBleed;
                }
            }

            if (currentLayout > 0) {
                if (ItemViewLayouts.isBleedLayout(currentLayout)) {
                    result |= ItemViewLayoutPicker$Criterion.bleedGroup;
                }
            }
        }

        // -1 is only a seed: the first item's flags replace it and later ones are ANDed in. An
        // empty list leaves -1, which sets every bit, and a null item contributes 0.
        long itemFlags = -1;
        List<Item> items = spec.getItems();

        for (Item item : items) {
            itemFlags = itemFlags == -1 ? itemFlags(item) : itemFlags(item) & itemFlags;
        }

        result |= itemFlags;

        return result;
    }

    public static long itemFlags(Item item) {
        long result = 0;
        if (item != null) {
            if (item.isArticle()) {
                result |= ItemViewLayoutPicker$Criterion.article;
            }

            if (item.title != null) {
                result |= ItemViewLayoutPicker$Criterion.hasTitle;
            }

            if (item.image != null && item.image.url != null) {
                result |= ItemViewLayoutPicker$Criterion.hasImage;
                // Width over height: 600x800 gives 0.75 (tallImage), 800x800 gives 1.0
                // (squareImage), 1200x800 gives 1.5 (neither).
                float ratio = (float) item.image.width / item.image.height;
                if (ratio < 0.8) {
                    result |= ItemViewLayoutPicker$Criterion.tallImage;
                } else if (ratio < 1.2) {
                    result |= ItemViewLayoutPicker$Criterion.squareImage;
                }
            } else {
                result |= ItemViewLayoutPicker$Criterion.noImage;
            }

            if (item.title == null || item.title.length() < 60) {
                result |= ItemViewLayoutPicker$Criterion.shortTitle;
            }

            // A null title counts as shortTitle and null text as shortText; text of 80 to 800
            // characters sets neither shortText nor longText.
            String excerpt = item.getText();

            if (excerpt != null && excerpt.length() >= 25) {
                result |= ItemViewLayoutPicker$Criterion.hasExcerpt;
            }

            if (excerpt == null || excerpt.length() < 80) {
                result |= ItemViewLayoutPicker$Criterion.shortText;
            }

            if (excerpt != null && excerpt.length() > 800) {
                result |= ItemViewLayoutPicker$Criterion.longText;
            }
        }

        return result;
    }

}
