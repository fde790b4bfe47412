/*
 * Fluent wrapper that configures one ItemViewLayoutPicker and adds it to a collection. Every
 * setter changes the same picker and returns the builder. addTo adds that very instance, so calls
 * made after addTo still change the added picker, and a second addTo adds it again.
 */
package flipboard.boxer.gui.item;

import java.util.Collection;

public class ItemViewLayoutPicker$Builder {

    private ItemViewLayoutPicker picker = new ItemViewLayoutPicker();

    public ItemViewLayoutPicker$Builder setName(String name) {
        picker.name = name;
        return this;
    }

    /**
     * Masks accumulate, since the picker ORs each one into its required bits.
     */
    public ItemViewLayoutPicker$Builder requireCriteria(long criteria) {
        picker.requireCriteria(criteria);
        return this;
    }

    public ItemViewLayoutPicker$Builder addCriterion(ItemViewLayoutPicker$Criterion criterion) {
        picker.addCriterion(criterion);
        return this;
    }

    public ItemViewLayoutPicker$Builder excludeCriteria(long criteria) {
        picker.excludeCriteria(criteria);
        return this;
    }

    public ItemViewLayoutPicker$Builder addLayout(int layoutId) {
        // Plain layouts get weight 1.0, so two addLayout calls are drawn equally often.
        return addWeightedLayout(layoutId, 1.0);
    }

    public ItemViewLayoutPicker$Builder addWeightedLayout(int layoutId, double weight) {
        picker.addWeightedLayout(layoutId, weight);
        return this;
    }

    public ItemViewLayoutPicker$Builder setLayoutFilter(ItemViewLayoutPicker$LayoutFilter layoutFilter) {
        picker.setLayoutFilter(layoutFilter);
        return this;
    }

    public ItemViewLayoutPicker$Builder excludeLast() {
        picker.setExcludeLast(true);
        return this;
    }

    public ItemViewLayoutPicker$Builder fallback() {
        picker.setFallback(true);
        return this;
    }

    public void addTo(Collection<ItemViewLayoutPicker> collection) {
        collection.add(picker);
    }

}
