/*
 * Saved fold state for one topic, kept by the header across recycling.
 */
package flipboard.boxer.gui.section;

class FeedStickyHeaderView$TopicHeaderViewInfo {
  boolean expanded;
  float expandFraction;
}
