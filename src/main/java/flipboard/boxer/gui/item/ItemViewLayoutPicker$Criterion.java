package flipboard.boxer.gui.item;

/**
 * Constant flags plus an arbitrary per-spec test. Each constant claims the next bit from
 * ItemViewLayoutPicker.nextBit in declaration order: topStory is 1, article is 2 and longText is 1
 * << 13. Inserting or reordering constants shifts every later value.
 */
public interface ItemViewLayoutPicker$Criterion {
    /**
     * These flags indicate whether the view is considered a top story.
     */
    static long topStory = 1 << ItemViewLayoutPicker.nextBit++;

    /**
     * Indicates all items are articles.
     */
    static long article = 1 << ItemViewLayoutPicker.nextBit++;

    /**
     * Indicates all items have images.
     */
    static long hasImage = 1 << ItemViewLayoutPicker.nextBit++;

    /**
     * Indicates all items have images with width/height ratio less than 80%
     */
    static long tallImage = 1 << ItemViewLayoutPicker.nextBit++;

    /**
     * Indicates all items have images with width/height ratio less than 120% and at least 80%
     */
    static long squareImage = 1 << ItemViewLayoutPicker.nextBit++;

    /**
     * Indicates all items have titles.
     */
    static long hasTitle = 1 << ItemViewLayoutPicker.nextBit++;

    /**
     * Has an excerpt of at least 25 characters.
     */
    static long hasExcerpt = 1 << ItemViewLayoutPicker.nextBit++;

    /**
     * Indicates all items have no image.
     */
    static long noImage = 1 << ItemViewLayoutPicker.nextBit++;

    /**
     * Indicates a spec that is not a top story and has index zero.
     */
    static long firstInSection = 1 << ItemViewLayoutPicker.nextBit++;

    /**
     * Indicates the current layout is a full-bleed layout.
     */
    static long insideBleed = 1 << ItemViewLayoutPicker.nextBit++;

    /**
     * Indicates the current layout is a full-bleed group.
     */
    static long bleedGroup = 1 << ItemViewLayoutPicker.nextBit++;

    /**
     * Indicates the title length is less than 60 characters.
     */
    static long shortTitle = 1 << ItemViewLayoutPicker.nextBit++;

    /**
     * Indicates the excerpt is less than 80 characters.
     */
    static long shortText = 1 << ItemViewLayoutPicker.nextBit++;

    /**
     * Indicates the excerpt is longer than 800 characters.
     */
    static long longText = 1 << ItemViewLayoutPicker.nextBit++;


    /**
     * Extra test that ItemViewLayoutPicker.matches applies only after its flag masks pass.
     */
    boolean matches(ItemViewLayoutPicker$ItemSpec spec);

}
