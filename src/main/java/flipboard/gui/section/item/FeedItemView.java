package flipboard.gui.section.item;

import android.view.View;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * A view that shows one feed item on a section page. A Java interface, so that its views may take
 * the sections and item as nullable or not, and Kotlin callers read {@code view} and {@code item}.
 */
public interface FeedItemView {
    View getView();

    FeedItem getItem();

    /** Shows {@code item} of {@code section}; {@code previousSection} is the section the user came from, if any. */
    default void bind(Section previousSection, Section section, FeedItem item) {
        bindItem(previousSection, section, item);
    }

    /** What {@link #bind} does, for the views that implement it under this name. */
    default void bindItem(Section previousSection, Section section, FeedItem item) {
    }

    /** Moves the content by the page's scroll offset; false when the view does not apply it. */
    default boolean setScrollOffset(int offset) {
        return false;
    }

    /** Moves the content below a header {@code topOffset} high; false when the view keeps its place. */
    default boolean setContentTopPadding(int topOffset) {
        return false;
    }

    /** Moves the content below a header by a top margin of {@code offset}; false when the view keeps its place. */
    default boolean setContentTopMargin(int offset) {
        return false;
    }

    /** Takes the page's scroll offset; false when the view does not move with it. */
    default boolean onOffsetChanged(int offset) {
        return setScrollOffset(offset);
    }

    /** Whether the view acts on touches itself rather than opening its item. */
    default boolean isInteractive() {
        return false;
    }

    /** Whether the view takes a page offset (a scroll of the page it is on); false when it keeps still. */
    default boolean isOffsetAllowed(int offset) {
        return true;
    }

    /** Whether the view runs under the page's header (its content starts below the header itself). */
    default boolean isHeaderOverlay() {
        return false;
    }

    /** Whether the view fills its page edge to edge (no page margins). */
    default boolean isFullBleed() {
        return false;
    }

    /** Whether the view is one page of a carousel rather than a page's item. */
    default boolean isCarouselPage() {
        return false;
    }

    /** What {@link #isOffsetAllowed} tells, under the name the storyboard and cover views give it. */
    default boolean consumesPageOffset(int offset) {
        return isOffsetAllowed(offset);
    }

    /** Whether the page may take the view out while it is off screen (and bind it again later). */
    default boolean isDetachable() {
        return true;
    }

    /** Whether a swipe at {@code offset} may turn the page rather than act inside the view. */
    default boolean canSwipe(int offset) {
        return true;
    }

    /** Whether the page counts the view as an ad slot. */
    default boolean isAd() {
        return false;
    }

    /** Whether the view plays its media by itself when shown. */
    default boolean supportsAutoPlay() {
        return false;
    }
}
